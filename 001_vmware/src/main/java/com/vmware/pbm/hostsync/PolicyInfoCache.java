package com.vmware.pbm.hostsync;

import com.vmware.vim.vsan.binding.vim.host.HostSpbmPolicyInfo;

import java.util.List;

/**
 * Cache of the host policy info of every requirement profile, with a hash over all of them that
 * hosts compare to decide whether they need to sync.
 */
public interface PolicyInfoCache {

   /**
    * Adds the entry of a profile if it is absent and recomputes the hash.
    */
   void put(String profileId) throws Exception;

   /**
    * Returns the host policy info of a profile, loading it on a miss.
    */
   HostSpbmPolicyInfo get(String profileId) throws Exception;

   /**
    * Returns the hash over the policy info of all requirement profiles: MD5 for hosts that report
    * is70u1Host, CRC32 for the others.
    */
   String getSpbmComputedPolicyInfoHash(boolean is70u1Host) throws Exception;

   /**
    * Drops the entries of the given profiles and recomputes the hash.
    */
   void invalidate(List<String> profileIds);
}

package com.vmware.pbm.hostsync;

import java.util.Set;

/**
 * Cache of the datastores known to the hosts, as seen by the host policy sync.
 */
public interface DatastoreInfoCache {

   /**
    * Returns every distinct capability namespace of the cached datastores. A datastore whose
    * policies are not name spaced contributes a null entry.
    */
   Set<String> getAllUniqueNamespaces();
}

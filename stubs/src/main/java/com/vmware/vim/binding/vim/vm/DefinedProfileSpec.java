/*
 * Stand-in for the binding data type vim.vm.DefinedProfileSpec.
 */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;

public interface DefinedProfileSpec extends ProfileSpec {

   String getProfileId();

   void setProfileId(String profileId);

   ReplicationSpec getReplicationSpec();

   void setReplicationSpec(ReplicationSpec replicationSpec);

   ProfileRawData getProfileData();

   void setProfileData(ProfileRawData profileData);
}

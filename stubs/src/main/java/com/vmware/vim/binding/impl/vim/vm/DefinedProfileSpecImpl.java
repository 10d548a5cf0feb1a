/*
 * Stand-in for the data class of vim.vm.DefinedProfileSpec.
 */
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileRawData;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;

public class DefinedProfileSpecImpl extends ProfileSpecImpl implements DefinedProfileSpec {

   private static final long serialVersionUID = 1L;

   private String profileId;
   private ReplicationSpec replicationSpec;
   private ProfileRawData profileData;

   public DefinedProfileSpecImpl() {
   }

   public DefinedProfileSpecImpl(String profileId, ReplicationSpec replicationSpec,
         ProfileRawData profileData) {
      this.profileId = profileId;
      this.replicationSpec = replicationSpec;
      this.profileData = profileData;
   }

   @Override
   public String getProfileId() {
      return profileId;
   }

   @Override
   public void setProfileId(String profileId) {
      this.profileId = profileId;
   }

   @Override
   public ReplicationSpec getReplicationSpec() {
      return replicationSpec;
   }

   @Override
   public void setReplicationSpec(ReplicationSpec replicationSpec) {
      this.replicationSpec = replicationSpec;
   }

   @Override
   public ProfileRawData getProfileData() {
      return profileData;
   }

   @Override
   public void setProfileData(ProfileRawData profileData) {
      this.profileData = profileData;
   }
}

/*
 * Stand-in for the data class of vasa.data.policy.StorageProfile.
 */
package com.vmware.vim.binding.impl.vasa.data.policy;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.vasa.data.policy.StorageProfile;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

public class StorageProfileImpl extends DataObjectImpl implements StorageProfile {

   private static final long serialVersionUID = 1L;

   private CapabilityBasedProfile profile;
   private ReplicationGroupId rgId;

   @Override
   public CapabilityBasedProfile getProfile() {
      return profile;
   }

   @Override
   public void setProfile(CapabilityBasedProfile profile) {
      this.profile = profile;
   }

   @Override
   public ReplicationGroupId getRgId() {
      return rgId;
   }

   @Override
   public void setRgId(ReplicationGroupId rgId) {
      this.rgId = rgId;
   }
}

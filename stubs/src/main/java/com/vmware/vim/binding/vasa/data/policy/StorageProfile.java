/*
 * Stand-in for the binding data type vasa.data.policy.StorageProfile.
 */
package com.vmware.vim.binding.vasa.data.policy;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.DataObject;

public interface StorageProfile extends DataObject {

   CapabilityBasedProfile getProfile();

   void setProfile(CapabilityBasedProfile profile);

   ReplicationGroupId getRgId();

   void setRgId(ReplicationGroupId rgId);
}

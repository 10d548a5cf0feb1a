/*
 * Pre-provisioning contract: validates a VM's policy associations, throwing ValidationException on
 * failure, fills their policy blobs, and returns a profile's content as a string for a given
 * placement hub and replication spec.
 */
package com.vmware.pbm.prov;

import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.VmAssociations;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;

public interface PreProvisionService {

   public void preProvisionValidate(VmAssociations assoc) throws ValidationException;

   public void fillPolicyBlobs(VmAssociations assocs);

   public String retrieveContentAsString(final ProfileId profileId,
         PlacementHub hub, final ReplicationSpec rspec) throws Exception;
}

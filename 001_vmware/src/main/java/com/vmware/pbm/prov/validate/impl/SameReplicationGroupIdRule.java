/*
 * Rejects a VM's policy associations when the defined profiles that carry a replication spec do
 * not all name the same replication group. The first replication group id found becomes the
 * reference, and each later one must match it in both fault domain id and device group id.
 * Associations without a DefinedProfileSpec or without a replication spec are ignored.
 */
package com.vmware.pbm.prov.validate.impl;

import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import org.slf4j.Logger;

public class SameReplicationGroupIdRule extends AbstractReplicationRule {

   private Logger log = SPSLoggerFactory.getLogger(SameReplicationGroupIdRule.class);

   @Override
   public void validate(ValidationContext context) throws ValidationException {

      // Holds the reference group, taken from the first association that has a replication spec;
      // null means none has been seen yet.
      ReplicationGroupId foundRgId = null;
      String msg = "All vmdks of a VM should be have the same replication group";

      try {
         PolicyAssociation[] policyAssociations = context
            .getVmAssociations()
            .getPolicyAssociations();

         for (PolicyAssociation policy : policyAssociations) {
            ProfileSpec profileSpec = policy.getPolicySpec();
            if (profileSpec instanceof DefinedProfileSpec) {
               DefinedProfileSpec definedProfile = (DefinedProfileSpec) profileSpec;
               ReplicationSpec replSpec = definedProfile.getReplicationSpec();
               if (replSpec != null) {
                  final ReplicationGroupId replicationGroupId = replSpec.getReplicationGroupId();
                  if (foundRgId == null) {
                     foundRgId = replicationGroupId;
                  } else if (!replicationGroupId
                     .getFaultDomainId()
                     .getId()
                     .equals(
                        foundRgId.getFaultDomainId().getId())
                     || !replicationGroupId
                        .getDeviceGroupId()
                        .getId()
                        .equals(foundRgId.getDeviceGroupId().getId())) {
                     // If a VM has 2 vmdk's with replications, but they belong to different
                     // RG, we can't replicate it
                     log.error(msg);
                     throw new ValidationException(msg);
                  }
               }
            }
         }
      } catch (ValidationException ve) {
         // Rethrown unchanged so the general handler below does not wrap the rule's own failure a
         // second time.
         throw ve;
      } catch (Exception e) {
         log.error("Internal error when validating profile associations", e);
         // Any other exception while reading associations or ids, for instance a
         // NullPointerException from a null array or id, is logged and surfaced as a
         // ValidationException with the same message and the cause attached.
         throw new ValidationException(msg, e);
      }
   }
}

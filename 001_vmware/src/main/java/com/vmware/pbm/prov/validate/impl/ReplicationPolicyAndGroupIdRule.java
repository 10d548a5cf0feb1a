/*
 * Checks each policy association against whether a replication subprofile applies to it. A
 * replicating defined policy must carry a replication spec whose device group id and fault domain
 * id are both present and non-empty. A non-replicating policy must not carry a replication group
 * id. The first association that breaks either rule throws, and specs that are not
 * DefinedProfileSpec are skipped. This rule has no try/catch, so runtime errors propagate
 * unwrapped.
 */
package com.vmware.pbm.prov.validate.impl;

import com.google.common.base.Strings;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicationPolicyAndGroupIdRule extends AbstractReplicationRule {
   private Logger log = LoggerFactory.getLogger(ReplicationPolicyAndGroupIdRule.class);

   @Override
   public void validate(ValidationContext context) throws ValidationException {
      PolicyAssociation[] policyAssocs = context.getVmAssociations().getPolicyAssociations();
      for (PolicyAssociation pa : policyAssocs) {
         // Computed from the profile-and-hub key before the type check, so the lookup runs for
         // every association.
         boolean policyHasReplication = hasReplicationRules(pa, context);
         ProfileSpec profileSpec = pa.getPolicySpec();
         if (profileSpec instanceof DefinedProfileSpec) {
            DefinedProfileSpec definedProfile = (DefinedProfileSpec) profileSpec;
            String profileId = definedProfile.getProfileId();
            if (policyHasReplication) {
               ReplicationSpec replSpec = definedProfile.getReplicationSpec();
               // Each null check guards the dereference in the next one. Strings.isNullOrEmpty
               // rejects null and "" alike, so a device group id of "" fails.
               if (replSpec == null ||
                     replSpec.getReplicationGroupId() == null ||
                     replSpec.getReplicationGroupId().getDeviceGroupId() == null ||
                     replSpec.getReplicationGroupId().getFaultDomainId() == null ||
                     Strings.isNullOrEmpty(replSpec.getReplicationGroupId().getDeviceGroupId().getId()) ||
                     Strings.isNullOrEmpty(replSpec.getReplicationGroupId().getFaultDomainId().getId())) {
                  String msg = "Missing or empty replication spec information in policy";
                  log.error("Failed validation for PolicyAssociation: {} due to {}", pa, msg);
                  throw new ValidationException(msg);
               }
            } else {
               ReplicationSpec replSpec = definedProfile.getReplicationSpec();
               // A non-replicating policy may still carry a replication spec, as long as it has no
               // group id.
               if (replSpec != null && replSpec.getReplicationGroupId() != null) {
                  String msg = "Replication group id should not be specified for a non-replication " +
                        "policy " + profileId;
                  log.error("Failed validation for PolicyAssociation: {} due to {}", pa, msg);
                  throw new ValidationException(msg);
               }
            }
         }
      }
   }
}

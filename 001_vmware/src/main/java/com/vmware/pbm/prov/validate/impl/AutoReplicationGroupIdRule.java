/*
 * Rejects a VM whose replicating associations mix the auto device group id with any other device
 * group id. It looks only at associations that have an applicable subprofile and a
 * DefinedProfileSpec. One flag is set for auto ids and one for static ids, and the rule throws as
 * soon as both flags are set. Unlike the reconfigure rule, it runs for every operation that the
 * base shouldValidate accepts, and it catches the mix in either order.
 */
package com.vmware.pbm.prov.validate.impl;

import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoReplicationGroupIdRule extends AbstractReplicationRule {
   private Logger log = LoggerFactory.getLogger(AutoReplicationGroupIdRule.class);

   @Override
   public void validate(ValidationContext context) throws ValidationException {
      try {
         PolicyAssociation[] policyAssocs = context.getVmAssociations().getPolicyAssociations();
         boolean hasAutoRGId = false;
         boolean hasStaticRGId = false;
         String msg =
               "Virtual machine configured with both auto and static " +
                     "replication group id";
         // Trace: [g1, auto] throws at auto, [auto, g1] throws at g1, and [g1, g2] passes, because
         // only the kind of id is compared, not its value.
         for (PolicyAssociation pa : policyAssocs) {
            if (hasReplicationRules(pa, context)) {
               ProfileSpec profileSpec = pa.getPolicySpec();
               if (profileSpec instanceof DefinedProfileSpec) {
                  DefinedProfileSpec definedProfile = (DefinedProfileSpec) profileSpec;
                  String profileId = definedProfile.getProfileId();
                  // Throws when a replication spec lacks its group id or device group id; that
                  // exception reaches the caller unchanged.
                  DeviceGroupId deviceGroupId = getDeviceGroupId(definedProfile);
                  // all-f device group id marks an auto replication group
                  if (deviceGroupId != null &&
                        "ffffffff-ffff-ffff-ffff-ffffffffffff".equals(deviceGroupId.getId())) {
                     hasAutoRGId = true;
                     log.debug("Found auto replication group id in {}", profileId);
                     if (hasStaticRGId) {
                        log.error(msg);
                        throw new ValidationException(msg);
                     }
                  } else if (deviceGroupId != null) {
                     hasStaticRGId = true;
                     log.debug("Found defined replication group id {} in profile {}",
                           deviceGroupId.getId(), profileId);
                     if (hasAutoRGId) {
                        log.error(msg);
                        throw new ValidationException(msg);
                     }
                  }
               }
            }
         }
      } catch (ValidationException ve) {
         throw ve;
      } catch (Exception e) {
         String msg = "Internal error when validating profile associations";
         log.error(msg, e);
         throw new ValidationException(msg, e);
      }
   }
}

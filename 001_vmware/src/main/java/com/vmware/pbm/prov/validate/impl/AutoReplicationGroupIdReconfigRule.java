/*
 * During a reconfigure, rejects a VM whose replicating associations give the auto device group id
 * and then, later in the array, a different device group id. It runs only when the base check
 * finds replication and the operation equals the RECONFIGURE enum name. Order decides the result:
 * the auto id sets a flag, and any later non-auto id throws.
 */
package com.vmware.pbm.prov.validate.impl;

import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.pbm.profile.VmAssociations;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoReplicationGroupIdReconfigRule extends AbstractReplicationRule {
   private Logger log = LoggerFactory.getLogger(AutoReplicationGroupIdReconfigRule.class);

   @Override
   public boolean shouldValidate(ValidationContext context) {
      if (!super.shouldValidate(context)) {
         return false;
      }
      String op = context.getVmAssociations().getOperation();
      log.debug("Will run if op is reconfigure. Op: {}", op);
      // Compares against the enum name; a null operation yields false.
      return VmAssociations.Operation.RECONFIGURE.name().equals(op);
   }

   @Override
   public void validate(ValidationContext context) throws ValidationException {
      try {
         PolicyAssociation[] policyAssocs = context.getVmAssociations().getPolicyAssociations();
         String msg = "All replicating components of a VM should be " +
               "reconfigured with auto-rg id";
         boolean hasAutoRgId = false;
         // Trace: device ids [auto, g1] throw at the second entry, while [g1, auto] pass, because
         // the flag is not set yet when g1 is seen.
         for (PolicyAssociation pa : policyAssocs) {
            if (hasReplicationRules(pa, context)) {
               ProfileSpec profileSpec = pa.getPolicySpec();
               if (profileSpec instanceof DefinedProfileSpec) {
                  DefinedProfileSpec definedProfile = (DefinedProfileSpec) profileSpec;
                  DeviceGroupId deviceGroupId = getDeviceGroupId(definedProfile);
                  // A null id means the spec has no replication spec, so that association is
                  // ignored.
                  if (deviceGroupId != null) {
                     // all-f device group id marks an auto replication group
                     if ("ffffffff-ffff-ffff-ffff-ffffffffffff".equals(deviceGroupId.getId())) {
                        hasAutoRgId = true;
                     } else if (hasAutoRgId) {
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

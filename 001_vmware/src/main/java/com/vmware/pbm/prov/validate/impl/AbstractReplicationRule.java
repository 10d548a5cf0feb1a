/*
 * Base for the replication validators. shouldValidate requires a non-null context, associations
 * and subprofile map, and then runs a rule only when at least one replication subprofile applies
 * or some association carries a replication spec. Subclasses reuse getDeviceGroupId to read the
 * device group id from a defined profile's replication spec. They reuse hasReplicationRules to
 * check whether a subprofile is registered under an association's profile-and-hub key.
 */
package com.vmware.pbm.prov.validate.impl;

import com.google.common.base.Preconditions;
import com.vmware.pbm.prov.validate.PreProvisionValidator;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractReplicationRule implements PreProvisionValidator {
   private Logger log = LoggerFactory.getLogger(getClass());

   @Override
   public boolean shouldValidate(ValidationContext context) {
      // checkArgument throws IllegalArgumentException on false, so bad input fails at once instead
      // of skipping the rule.
      Preconditions.checkArgument(context != null);
      Preconditions.checkArgument(context.getVmAssociations() != null);
      Preconditions.checkArgument(context.getApplicableReplicationSubProfileMap() != null);
      // Either source is enough; for example, an empty subprofile map plus one spec with a
      // replication spec still returns true.
      if (!hasReplSubProfile(context) && !hasReplSpec(context)) {
         log.debug("No replication policies applicable. So skipping validation.");
         return false;
      }
      log.debug("Will be validating for {}", getClass().getSimpleName());
      return true;
   }

   private boolean hasReplSubProfile(ValidationContext context) {
      Map<String, SubProfile> replicationSubProfiles =
                        context.getApplicableReplicationSubProfileMap();

      // Only emptiness counts; the map's values are not inspected.
      if (replicationSubProfiles.isEmpty()) {
         return false;
      }
      return true;
   }

   private boolean hasReplSpec(ValidationContext context) {
      // Stops at the first DefinedProfileSpec whose replication spec is set.
      for (PolicyAssociation pa : context.getVmAssociations().getPolicyAssociations()) {
         ProfileSpec profileSpec = pa.getPolicySpec();
         if (profileSpec instanceof DefinedProfileSpec &&
               ((DefinedProfileSpec)profileSpec).getReplicationSpec() != null) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns null for a spec with no replication spec, which callers treat as non-replicating. A
    * replication spec that lacks its group id or its device group id throws instead.
    */
   protected DeviceGroupId getDeviceGroupId(DefinedProfileSpec profileSpec) throws ValidationException {
      String profileId = profileSpec.getProfileId();
      ReplicationSpec replSpec = profileSpec.getReplicationSpec();
      if (replSpec != null) {
         ReplicationGroupId groupId = replSpec.getReplicationGroupId();
         if (groupId == null) {
            String err = "Replication group id is null in profile " + profileId;
            log.error(err);
            throw new ValidationException(err);
         }
         DeviceGroupId deviceGroupId = groupId.getDeviceGroupId();
         if (deviceGroupId == null) {
            String err = "Device Group id is null in profile " + profileId;
            log.error(err);
            throw new ValidationException(err);
         }
         return deviceGroupId;
      }
      return null;
   }
   /**
    * Builds the key with getProfileIdHubIdKey, so a spec that is not a DefinedProfileSpec is
    * looked up under a key starting with "null".
    */
   protected boolean hasReplicationRules(PolicyAssociation pa, ValidationContext context) {
      String key = ValidationContext.getProfileIdHubIdKey(pa);
      SubProfile replSubProfile = context.getApplicableReplicationSubProfile(key);
      return replSubProfile != null;
   }
}

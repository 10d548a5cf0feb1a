/*
 * Checks that the replication sub-profiles applicable to a validation context agree on UDM policy.
 * Each capability instance with a data service namespace is resolved to its policy component
 * through the profile processor, using a cache that lasts for one call. Replication components are
 * classed as UDM or non-UDM by the namespace of one capability instance, and instances without a
 * data service namespace count as non-UDM replication when they state a replication line of
 * service. Validation passes when no UDM component is found. Otherwise it fails if any non-UDM
 * replication is present or if more than one distinct UDM component id is used.
 */
package com.vmware.pbm.prov.validate.impl;

import com.google.common.collect.ImmutableSet;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.storage.common.util.Features;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is used for consistency check of UDM policies specified by all disk / VM devices.
 */
public class SameUdmPolicyRule extends AbstractReplicationRule {

   private static final Logger log = LoggerFactory.getLogger(SameUdmPolicyRule.class);

   /**
    * Used both to look up policy components by id and to test capability instances for a
    * replication line of service. It must be set before validate runs.
    */
   private ProfileProcessor profileProcessor;

   public void setProfileProcessor(ProfileProcessor profileProcessor) {
      this.profileProcessor = profileProcessor;
   }

   @Override
   public boolean shouldValidate(ValidationContext context) {
      // With the feature off the rule is skipped entirely, and the base class's own check is not
      // consulted.
      if (!Features.isEnabled("vmodlVasaProvider")) {
         log.warn("UDM validation is disabled since {} features is disabled",
            "vmodlVasaProvider");
         return false;
      }

      return super.shouldValidate(context);
   }

   @Override
   public void validate(ValidationContext context) throws ValidationException {
      Map<String, SubProfile> replicationSubProfiles =
         context.getApplicableReplicationSubProfileMap();
      // Copying into a set drops duplicate sub-profiles shared by several map keys, so each
      // distinct sub-profile is scanned once.
      Set<SubProfile> subProfiles = new HashSet<SubProfile>(replicationSubProfiles.values());

      Set<String> udmComponentIds = new HashSet<String>();
      boolean nonUdmReplication = false;
      // Holds components fetched during this call only, so an id referenced by several
      // sub-profiles is looked up once. A failed lookup throws instead of caching null.
      Map<String, Profile> policyComponentCache = new HashMap<String, Profile>(subProfiles.size());
      for (SubProfile subProfile : subProfiles) {
         // Retrieve the component profile associated with it
         for (CapabilityInstance capInstance : subProfile.getCapabilityInstances()) {
            if (capInstance.hasDataServiceNamespace()) {
               String componentId = capInstance.getId();
               Profile policyComponent = policyComponentCache.get(componentId);
               if (policyComponent == null) {
                  policyComponent = getPolicyComponent(componentId);
                  policyComponentCache.put(componentId, policyComponent);
               }
               log.trace("Component {} line of service : {}", componentId,
                  policyComponent.getLineOfService());

               // If the component has replication policies, examine it further
               if (LineOfServiceInfo.LineOfServiceEnum.REPLICATION.toString().equals(
                  policyComponent.getLineOfService())) {
                  // Retrieve replication namespace specified by the component
                  SubProfile compSubProfile = policyComponent.getSubProfiles().get(0);
                  // Classification reads only the first capability instance of the component's
                  // first sub-profile. After it, the break stops scanning the remaining instances
                  // of the current sub-profile.
                  CapabilityInstance compCapInstance =
                     compSubProfile.getCapabilityInstances().get(0);

                  // Check the capability instance to see if it contains the UDM namespace
                  if (compCapInstance.getNamespace().getValue().equals(
                     "com.vmware.vim.vasa.udmvp")) {
                     log.debug("Component {} is a UDM component", componentId);
                     // Ids go into a set, so the same UDM component used by several devices counts
                     // once.
                     udmComponentIds.add(componentId);
                  } else {
                     log.debug("Component {} is a non-UDM component", componentId);
                     nonUdmReplication = true;
                  }
                  // We need only look to see if there's a replication policy specified.
                  // We don't need look at multiple instances.
                  break;
               }
            } else {
               // A simple inspection for replication line of service is all we need.
               if (capInstance.isReplicationLineOfService(profileProcessor)) {
                  log.debug("Custom replication property encountered : {}",
                     capInstance.getPropertyInstances());
                  nonUdmReplication = true;
               }
            }
         }
      }

      // Checked first, so non-UDM or custom replication on its own never fails this rule. The
      // mixing and uniqueness checks apply only once a UDM component exists.
      if (udmComponentIds.isEmpty()) {
         log.trace("No UDM policy specification available.");
         log.trace("So, UDM policy component validation is not applicable.");
         return;
      }

      if (nonUdmReplication) {
         final String msg =
            "Found a combination of UDM and non-UDM policy references which is not a valid configuration";
         log.error(msg);
         throw new ValidationException(msg);
      }

      // Example: sub-profiles that reference UDM components A, A and B leave the set {A, B} of
      // size 2 and fail, while A, A and A pass.
      if (udmComponentIds.size() > 1) {
         log.error("All UDM policy components are not the same. Found multiple ids : {}",
            udmComponentIds);
         throw new ValidationException("All UDM policy components are not the same");
      }

      log.trace("UDM validation successfully passed!");
   }

   /*
    * Retrieves the policy component information for a given component id.
    */
   private Profile getPolicyComponent(String componentId) throws ValidationException {
      try {
         // Looks up a single id through the batch lookup and takes its entry from the returned
         // map.
         Set<String> profileSet = ImmutableSet.of(componentId);
         Map<String, Profile> profiles = profileProcessor.getProfileIdsToProfiles(profileSet);
         Profile policyComponent = profiles.get(componentId);
         // A missing entry is an error, so the caller never receives a null component.
         if (policyComponent == null) {
            String msg = String.format("No policy component information retrieved for %s",
               componentId);
            log.error(msg);
            throw new ValidationException(msg);
         }
         return policyComponent;
      } catch (ValidationException e) {
         // Rethrown as is, so the missing-component message above is not replaced by the generic
         // one in the next handler.
         throw e; // Just rethrow ValidationExceptions
      } catch (Exception e) {
         // Any other failure from the profile processor is reported as a ValidationException that
         // names the component id.
         String msg =
            String.format("Unable to fetch the policy component information for %s", componentId);
         log.error(msg);
         throw new ValidationException(msg);
      }
   }
}

/*
 * Defines sample storage policy constants, each with a fixed profile id, name and description, and
 * turns one of them into a create spec for a requirement-category storage profile. The spec nests
 * one property inside one constraint, one capability and a single sub-profile, and the caller's
 * component id fills the property id, the property value and the capability id alike.
 */
package com.vmware.pbm.constants;

import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;

import java.util.UUID;

// This class just collects Policy specific constants.
public enum SamplePolicyEnums {
   // Data Encryption Policy
   VMCRYPT("4d5f673c-536f-11e6-beb8-9e71128cae77", "VM Encryption Policy",
      "Sample storage policy for VMware's VM and virtual disk encryption");

   /**
    * Normalised from the constructor's uuid string, so it is fixed for the life of the enum
    * constant.
    */
   private final ProfileId profileId;
   private final String profileName;
   private final String description;

   SamplePolicyEnums(String uuid, String profileName, String description) {
      // UUID.fromString rejects a malformed string with IllegalArgumentException, which then fails
      // enum initialisation. The round trip through toString stores the canonical lowercase,
      // hyphenated form rather than the literal as written.
      this.profileId = new ProfileId(UUID.fromString(uuid).toString());
      this.profileName = profileName;
      this.description = description;
   }

   /**
    * Builds a new spec on every call, so callers can change the result without touching the
    * constant. The spec carries the constant's name and description with category REQUIREMENT and
    * resource type STORAGE. The component id is not checked for null.
    */
   public CapabilityBasedProfileCreateSpec getCreateSpec(
         String policyComponentId) {
      CapabilityBasedProfileCreateSpec createSpec = new CapabilityBasedProfileCreateSpec();
      createSpec.setName(profileName);
      createSpec.setDescription(description);
      createSpec.setCategory(CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.name());
      createSpec.setResourceType(new ResourceType(ResourceTypeEnum.STORAGE
            .name()));

      // Add the constraints
      PropertyInstance pi = new PropertyInstance();
      // Both the property id and its value are the same component id. For example, id "X" gives a
      // property with id "X" and value "X".
      pi.setId(policyComponentId);
      pi.setValue(policyComponentId);

      // Push the property into a constraint instance
      ConstraintInstance constraintInstance
            = new ConstraintInstance(new PropertyInstance[]{pi});

      // Add the property or list of properties (if any) into a capability
      // instance
      CapabilityInstance ci = new CapabilityInstance();
      // The capability id pairs the fixed data-service namespace with the same component id, so it
      // names the same component as the property.
      ci.setId(new CapabilityMetadata.UniqueId("com.vmware.storageprofile.dataservice",
            policyComponentId));

      ci.setConstraint(new ConstraintInstance[]{constraintInstance});
      // Exactly one sub-profile, named "sp-1", holding the single capability built above.
      SubProfileCapabilityConstraints.SubProfile sp = new SubProfileCapabilityConstraints.SubProfile("sp-1",
            new CapabilityInstance[]{ci}, Boolean.valueOf(false));

      createSpec.setConstraints(
            new SubProfileCapabilityConstraints(
                  new SubProfileCapabilityConstraints.SubProfile[]{sp}));
      return createSpec;
   }

   public ProfileId getProfileId() {
      return profileId;
   }

   public String getProfileName() {
      return profileName;
   }

}

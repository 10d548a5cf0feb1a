/*
 * Stand-in for the PBM binding type pbm.profile.CapabilityBasedProfile.
 */
package com.vmware.vim.binding.pbm.profile;

import java.util.Calendar;

public class CapabilityBasedProfile extends Profile {

   private static final long serialVersionUID = 1L;

   public String profileCategory;
   public ResourceType resourceType;
   public CapabilityConstraints constraints;
   public Long generationId;
   public Boolean isDefault;
   public String systemCreatedProfileType;
   public String lineOfService;

   public CapabilityBasedProfile() {
   }

   public CapabilityBasedProfile(ProfileId profileId, String name, String description,
         Calendar creationTime, String createdBy, Calendar lastUpdatedTime, String lastUpdatedBy,
         String profileCategory, ResourceType resourceType, CapabilityConstraints constraints,
         Long generationId, Boolean isDefault, String systemCreatedProfileType,
         String lineOfService) {
      setProfileId(profileId);
      setName(name);
      setDescription(description);
      setCreationTime(creationTime);
      setCreatedBy(createdBy);
      setLastUpdatedTime(lastUpdatedTime);
      setLastUpdatedBy(lastUpdatedBy);
      this.profileCategory = profileCategory;
      this.resourceType = resourceType;
      this.constraints = constraints;
      this.generationId = generationId;
      this.isDefault = isDefault;
      this.systemCreatedProfileType = systemCreatedProfileType;
      this.lineOfService = lineOfService;
   }

   public String getProfileCategory() {
      return profileCategory;
   }

   public void setProfileCategory(String profileCategory) {
      this.profileCategory = profileCategory;
   }

   public ResourceType getResourceType() {
      return resourceType;
   }

   public void setResourceType(ResourceType resourceType) {
      this.resourceType = resourceType;
   }

   public CapabilityConstraints getConstraints() {
      return constraints;
   }

   public void setConstraints(CapabilityConstraints constraints) {
      this.constraints = constraints;
   }

   public Long getGenerationId() {
      return generationId;
   }

   public void setGenerationId(Long generationId) {
      this.generationId = generationId;
   }

   public Boolean getIsDefault() {
      return isDefault;
   }

   public void setIsDefault(Boolean isDefault) {
      this.isDefault = isDefault;
   }

   public String getSystemCreatedProfileType() {
      return systemCreatedProfileType;
   }

   public void setSystemCreatedProfileType(String systemCreatedProfileType) {
      this.systemCreatedProfileType = systemCreatedProfileType;
   }

   public String getLineOfService() {
      return lineOfService;
   }

   public void setLineOfService(String lineOfService) {
      this.lineOfService = lineOfService;
   }

   public enum ProfileCategoryEnum {
      REQUIREMENT, RESOURCE, DATA_SERVICE_POLICY
   }

   public enum SystemCreatedProfileType {
      VsanDefaultProfile, VVolDefaultProfile, PmemDefaultProfile
   }
}

/*
 * Stand-in for the vAPI PBM bindings: the content of a storage profile.
 */
package com.vmware.api.pbm.profile;

import java.util.List;

public class StorageProfile {

   private ProfileId profileId;
   private String name;
   private String description;
   private long generationId;
   private String systemCreatedProfileType;
   private List<SubProfile> subProfiles;

   public ProfileId getProfileId() {
      return profileId;
   }

   public void setProfileId(ProfileId profileId) {
      this.profileId = profileId;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public long getGenerationId() {
      return generationId;
   }

   public void setGenerationId(long generationId) {
      this.generationId = generationId;
   }

   public String getSystemCreatedProfileType() {
      return systemCreatedProfileType;
   }

   public void setSystemCreatedProfileType(String systemCreatedProfileType) {
      this.systemCreatedProfileType = systemCreatedProfileType;
   }

   public List<SubProfile> getSubProfiles() {
      return subProfiles;
   }

   public void setSubProfiles(List<SubProfile> subProfiles) {
      this.subProfiles = subProfiles;
   }
}

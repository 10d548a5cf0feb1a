/*
 * Stand-in for the PBM binding type pbm.profile.Profile.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import java.util.Calendar;

public class Profile extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ProfileId profileId;
   public String name;
   public String description;
   public Calendar creationTime;
   public String createdBy;
   public Calendar lastUpdatedTime;
   public String lastUpdatedBy;

   public Profile() {
   }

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

   public Calendar getCreationTime() {
      return creationTime;
   }

   public void setCreationTime(Calendar creationTime) {
      this.creationTime = creationTime;
   }

   public String getCreatedBy() {
      return createdBy;
   }

   public void setCreatedBy(String createdBy) {
      this.createdBy = createdBy;
   }

   public Calendar getLastUpdatedTime() {
      return lastUpdatedTime;
   }

   public void setLastUpdatedTime(Calendar lastUpdatedTime) {
      this.lastUpdatedTime = lastUpdatedTime;
   }

   public String getLastUpdatedBy() {
      return lastUpdatedBy;
   }

   public void setLastUpdatedBy(String lastUpdatedBy) {
      this.lastUpdatedBy = lastUpdatedBy;
   }
}

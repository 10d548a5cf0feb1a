package com.vmware.sps.persistence.model;

import java.io.Serializable;

/**
 * A data holder class representing the IaaS agnostic capability profile
 * object.
 */
public class CapabilityProfileInfo implements Serializable {
   /**
    * Bumping this makes previously serialized instances fail to deserialize, so change it only
    * with the field layout.
    */
   private static final long serialVersionUID = 1L;

   // capability profile Id
   private String capabilityProfileId;

   /*
    * flag denoting whether the capability profile is the default capability
    * profile.
    */
   private boolean isDefaultCapabilityProfile;

   public String getCapabilityProfileId() {
      return capabilityProfileId;
   }

   public void setCapabilityProfileId(String capabilityProfileId) {
      this.capabilityProfileId = capabilityProfileId;
   }

   public boolean isDefaultCapabilityProfile() {
      return isDefaultCapabilityProfile;
   }

   public void setDefaultCapabilityProfile(boolean isDefaultCapabilityProfile) {
      this.isDefaultCapabilityProfile = isDefaultCapabilityProfile;
   }

   /**
    * Prints the id and flag; a null id shows as "null" rather than failing.
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[CAPABILITY_PROFILE_ID: ").append(capabilityProfileId).append(" IS_DEFAULT_CAPABILITY_PROFILE: ")
            .append(isDefaultCapabilityProfile).append("]");
      return sb.toString();
   }

}

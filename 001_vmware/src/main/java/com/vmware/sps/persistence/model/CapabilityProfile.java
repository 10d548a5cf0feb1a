package com.vmware.sps.persistence.model;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;

import java.io.Serializable;

/**
 * A data holder representing the IaaS agnostic capability profile object, which
 * combines the non-VASA capability profile information and the
 * {@link CapabilityBasedProfile} obtained from the VASA provider.
 */
public class CapabilityProfile implements Serializable {
   /**
    * Serialized form depends on this field list, so changing fields needs a new serialVersionUID
    * to avoid mixing incompatible stored copies.
    */
   private static final long serialVersionUID = 1L;

   /*
    * Id of the VP ({@link VpIdToCapabilityProfileIdsStorageIdsMap.vpId}) with which the capability profile
    * is associated.
    */
   private String vpId;

   // CapabilityProfile which is non-VASA specific (specific to IaaS)
   private CapabilityProfileInfo capabilityProfileInfo;

   // capability profile specific to VASA
   private CapabilityBasedProfile capabilityBasedProfile;

   public String getVpId() {
      return vpId;
   }

   public void setVpId(String vpId) {
      this.vpId = vpId;
   }

   public CapabilityProfileInfo getCapabilityProfileInfo() {
      return capabilityProfileInfo;
   }

   public void setCapabilityProfileInfo(CapabilityProfileInfo capabilityProfileInfo) {
      this.capabilityProfileInfo = capabilityProfileInfo;
   }

   public CapabilityBasedProfile getCapabilityBasedProfile() {
      return capabilityBasedProfile;
   }

   public void setCapabilityBasedProfile(CapabilityBasedProfile capabilityBasedProfile) {
      this.capabilityBasedProfile = capabilityBasedProfile;
   }

   /**
    * Either part may be null; StringBuilder appends "null" for it, and the nested info uses its
    * own toString.
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[VP_ID: ").append(vpId).append(" CAPABILITY_PROFILE_INFO: ").append(capabilityProfileInfo).append(
            " CAPABILITY_BASED_PROFILE: ").append(capabilityBasedProfile).append("]");
      return sb.toString();
   }

}

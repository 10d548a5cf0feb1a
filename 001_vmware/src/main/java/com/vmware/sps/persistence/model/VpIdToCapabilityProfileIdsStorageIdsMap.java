package com.vmware.sps.persistence.model;

import java.io.Serializable;

/**
 * A data holder class mapping a VP to its capability profiles and storage Ids.
 */
public class VpIdToCapabilityProfileIdsStorageIdsMap implements Serializable {
   private static final long serialVersionUID = 1L;

   // Id of the VP
   private String vpId;

   // VP type
   private String vpType;

   // VP URL
   private String vpUrl;

   // the VASA version property value of the VP
   private String vpVasaVersion;

   // storage Ids associated with the VP
   private String[] storageIds;

   // set of available capability profile Ids associated with this VP
   private String[] capabilityProfileIds;

   // set of default capability profile Ids associated with this VP
   private String[] defaultCapabilityProfileIds;

   public String getVpId() {
      return vpId;
   }

   public void setVpId(String vpId) {
      this.vpId = vpId;
   }

   public String getVpType() {
      return vpType;
   }

   public void setVpType(String vpType) {
      this.vpType = vpType;
   }

   public String getVpUrl() {
      return vpUrl;
   }

   public void setVpUrl(String vpUrl) {
      this.vpUrl = vpUrl;
   }

   public String getVpVasaVersion() {
      return vpVasaVersion;
   }

   public void setVpVasaVersion(String vpVasaVersion) {
      this.vpVasaVersion = vpVasaVersion;
   }

   public String[] getStorageIds() {
      return storageIds;
   }

   /**
    * These setters keep the passed arrays without copying; callers share them with this holder.
    */
   public void setStorageIds(String[] storageIds) {
      this.storageIds = storageIds;
   }

   public String[] getCapabilityProfileIds() {
      return capabilityProfileIds;
   }

   public void setCapabilityProfileIds(String[] capabilityProfileIds) {
      this.capabilityProfileIds = capabilityProfileIds;
   }

   public String[] getDefaultCapabilityProfileIds() {
      return defaultCapabilityProfileIds;
   }

   public void setDefaultCapabilityProfileIds(String[] defaultCapabilityProfileIds) {
      this.defaultCapabilityProfileIds = defaultCapabilityProfileIds;
   }

   /**
    * String arrays are appended directly, so the output shows their identity hashes rather than
    * the ids.
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[VP_ID: ").append(vpId).append(" VP_TYPE: ").append(vpType).append(" VP_URL: ").append(vpUrl).append(
            " VP_VASA_VERSION: ").append(vpVasaVersion).append(" STORAGE_IDs: ").append(storageIds).append(
            " CAPABILITY_PROFILE_IDS: ").append(capabilityProfileIds).append(" DEFAULT_CAPABILITY_PROFILE_IDS: ").append(
            defaultCapabilityProfileIds).append("]");
      return sb.toString();
   }
}

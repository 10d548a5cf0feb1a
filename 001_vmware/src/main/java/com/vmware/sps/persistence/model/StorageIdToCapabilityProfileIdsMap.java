package com.vmware.sps.persistence.model;

import java.io.Serializable;

/**
 * A data holder class used for persisting the mapping from a storage Id to
 * capability profile Ids associated with the storage.
 */
public class StorageIdToCapabilityProfileIdsMap implements Serializable {
   private static final long serialVersionUID = 1L;

   /*
    * Id of the VP ({@link VpIdToCapabilityProfileIdsStorageIdsMap.vpId}) with which the
    * {@link #storageId} is associated.
    */
   private String vpId;

   /*
    * Id of the storage associated with VP
    * ({@link VpIdToCapabilityProfileIdsStorageIdsMap.vpId}).
    */
   private String storageId;

   // persistence namespace of the storage Id
   private String storageIdPersistenceNs;

   // capability profiles associated with the storage
   private CapabilityProfileInfo[] capabilityProfileInfos;

   public String getVpId() {
      return vpId;
   }

   public void setVpId(String vpId) {
      this.vpId = vpId;
   }

   public String getStorageId() {
      return storageId;
   }

   public void setStorageId(String storageId) {
      this.storageId = storageId;
   }

   public CapabilityProfileInfo[] getCapabilityProfileInfos() {
      return capabilityProfileInfos;
   }

   /**
    * The caller's array is stored as given; later changes to it show through this object.
    */
   public void setCapabilityProfileInfos(CapabilityProfileInfo[] capabilityProfileInfos) {
      this.capabilityProfileInfos = capabilityProfileInfos;
   }

   public String getStorageIdPersistenceNs() {
      return storageIdPersistenceNs;
   }

   public void setStorageIdPersistenceNs(String storageIdPersistenceNs) {
      this.storageIdPersistenceNs = storageIdPersistenceNs;
   }

   /**
    * The array field is appended directly, so the output shows the array's identity hash, not the
    * profile entries.
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[VP_ID: ").append(vpId).append(" STORAGE_ID: ").append(storageId).append(" PERSISTENCE_NAMESPACE: ").append(
            storageIdPersistenceNs).append(" CAPABILITY_PROFILE_INFOS: ").append(capabilityProfileInfos).append("]");
      return sb.toString();
   }
}

/*
 * Holds the four string identifiers that describe one storage ID: the ID itself, its persistence
 * namespace, the provider ID and that provider's VASA version.
 */
package com.vmware.sps.vp;

/**
 * This class contains storage id information
 */
public class StorageIdInfo {

   private String _storageId;
   private String _persistenceNamespace;
   private String _vpId;
   private String _vasaVersion;

   /**
    * Stores the arguments as given without null checks; with no setters, an instance does not
    * change after construction.
    */
   public StorageIdInfo(String storageId, String persistenceNamespace, String vpId, String vasaVersion) {
      _storageId = storageId;
      _persistenceNamespace = persistenceNamespace;
      _vpId = vpId;
      _vasaVersion = vasaVersion;
   }

   public String getStorageId() {
      return _storageId;
   }
   public String getPersistenceNamespace() {
      return _persistenceNamespace;
   }
   public String getVpId() {
      return _vpId;
   }
   public String getVasaVersion() {
      return _vasaVersion;
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("StorageId: ");
      sb.append(_storageId);
      sb.append(" PersistenceNamespace: ");
      sb.append(_persistenceNamespace);
      sb.append(" VpId: ");
      sb.append(_vpId);
      sb.append(" VasaVersion: ");
      sb.append(_vasaVersion);
      return sb.toString();
   }

}

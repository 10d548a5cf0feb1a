/*
 * Stand-in for the SMS domain type StorageCapabilityAssociation: a storage object (datastore or
 * container) and a capability (or profile) it offers.
 */
package com.vmware.vim.sms.domain.policy;

public class StorageCapabilityAssociation {

   private String _storageId;
   private String _capabilityId;

   public String getStorageId() {
      return _storageId;
   }

   public void setStorageId(String storageId) {
      _storageId = storageId;
   }

   public String getCapabilityId() {
      return _capabilityId;
   }

   public void setCapabilityId(String capabilityId) {
      _capabilityId = capabilityId;
   }

   @Override
   public String toString() {
      return "StorageCapabilityAssociation[" + _storageId + ", " + _capabilityId + "]";
   }
}

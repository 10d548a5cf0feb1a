/*
 * Stand-in for the SMS domain type StorageCapability: a VASA 1.0 storage capability (system
 * label) of a provider.
 */
package com.vmware.vim.sms.domain.storage;

public class StorageCapability {

   private final String _uniqueIdentifier;
   private final String _capabilityName;
   private final String _capabilityDetail;

   public StorageCapability(String uniqueIdentifier, String capabilityName,
         String capabilityDetail) {
      _uniqueIdentifier = uniqueIdentifier;
      _capabilityName = capabilityName;
      _capabilityDetail = capabilityDetail;
   }

   public String getUniqueIdentifier() {
      return _uniqueIdentifier;
   }

   public String getCapabilityName() {
      return _capabilityName;
   }

   public String getCapabilityDetail() {
      return _capabilityDetail;
   }
}

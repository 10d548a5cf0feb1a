/*
 * Stand-in for the SMS domain type CapabilityProfileAssociation: a storage object of a VASA 2.0+
 * provider and a capability profile it offers.
 */
package com.vmware.vim.sms.domain.policy;

public class CapabilityProfileAssociation {

   private final String _storageId;
   private final String _profileId;

   public CapabilityProfileAssociation(String storageId, String profileId) {
      _storageId = storageId;
      _profileId = profileId;
   }

   public String getStorageId() {
      return _storageId;
   }

   public String getProfileId() {
      return _profileId;
   }
}

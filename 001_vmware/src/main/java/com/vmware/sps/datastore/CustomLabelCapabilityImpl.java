/*
 * Custom label capability managed object. It reuses the label capability behaviour of its
 * superclass and tags itself with its own object type. When its description changes, it completes
 * the caller's future before persisting the updated capability document.
 */
package com.vmware.sps.datastore;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.sps.datastore.CustomLabelCapability;
import com.vmware.vim.vmomi.core.Future;

public class CustomLabelCapabilityImpl extends StorageLabelCapabilityImpl
      implements CustomLabelCapability {

   private final static String CUSTOM_CAPABILITY_TAG = "CustomLabelCapability";
   private final static String CUSTOM_CAPABILITY = "customCapability";

   public CustomLabelCapabilityImpl(StorageCapabilityService capabilityService,
                                    InventoryService inventoryService, StorageCapabilityInfo info) {
      super(capabilityService, inventoryService, info);
      super.setObjType(CUSTOM_CAPABILITY_TAG);
   }

   public static String generateMoId(String capabilityId) {
      // The MOID is the fixed prefix, a dash and the given id, so an id of 42 gives
      // customCapability-42.
      return CUSTOM_CAPABILITY + "-" + capabilityId;
   }

   @Override
   public void updateDescription(String description, Future result) {
      _description = description;
      result.set(_description);
      updateStorageCapabilityDocument();
   }
}

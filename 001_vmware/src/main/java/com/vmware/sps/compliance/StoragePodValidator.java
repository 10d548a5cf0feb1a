/*
 * Checks one storage pod reference against the inventory service. When it is null or unknown, it
 * puts an InvalidArgument for "pod" on the future and returns false.
 */
package com.vmware.sps.compliance;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets an InvalidArgument fault on the result and returns false if the Storage Pod is not valid
 * True otherwise
 */
public class StoragePodValidator implements Validator<ManagedObjectReference> {

   private InventoryService _inventoryService;

   private static final Log _logger = LogFactory.getLog(StoragePodValidator.class);

   public StoragePodValidator(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   @Override
   public boolean isValidParam(ManagedObjectReference storagePod, Future result) {
      if (storagePod == null) {
         _logger.error("storagePod is null");
         result.setException(new InvalidArgument("pod"));
         return false;

      } else if (!_inventoryService.isStoragePodPresent(storagePod)) {
         _logger.error("invalid storagePod: " + storagePod);
         result.setException(new InvalidArgument("pod"));
         return false;
      }

      // Reached only when the pod exists in the inventory; the future is left untouched in that
      // case.
      return true;
   }
}

/*
 * Checks an array of datastore references against the inventory service and reports the first bad
 * one as an InvalidArgument on the caller's future.
 */
package com.vmware.sps.compliance;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets an InvalidArgument fault on the result and returns false if a datastore is not valid
 * True otherwise
 */
public class DatastoreValidator implements Validator<ManagedObjectReference[]> {

   private InventoryService _inventoryService;

   private static final Log _logger = LogFactory.getLog(DatastoreValidator.class);

   public DatastoreValidator(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   @Override
   public boolean isValidParam(ManagedObjectReference[] ds, Future result) {
      // A null array fails, but an empty array skips the loop and returns true.
      if (ds == null) {
         _logger.error("input datastore is null");
         result.setException(new InvalidArgument("datastore"));
         return false;
      } else {
         // Scanning stops at the first null element or the first datastore the inventory does not
         // know. Every failure uses the same "datastore" argument name, so the fault does not say
         // which index failed.
         for (int i = 0; i < ds.length; i++) {
            if (ds[i] == null) {
               result.setException(new InvalidArgument("datastore"));
               return false;
            } else if (!_inventoryService.isDatastorePresent(ds[i])) {
               _logger.error("Invalid datastore specified: " + ds[i].getValue());
               result.setException(new InvalidArgument("datastore"));
               return false;
            }
         }
      }
      return true;
   }
}

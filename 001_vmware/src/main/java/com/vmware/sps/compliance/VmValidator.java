/*
 * Checks a VM reference against the inventory service in two forms. One throws InvalidArgument;
 * the other turns that into a fault on a future and returns false.
 */
package com.vmware.sps.compliance;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Throws exception if the vm is not valid
 * True otherwise
 */
public class VmValidator implements Validator<ManagedObjectReference> {

   private InventoryService _inventoryService;

   private static final Log _logger = LogFactory.getLog(VmValidator.class);

   public VmValidator(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   @Override
   public boolean isValidParam(ManagedObjectReference vm, Future result) {
      try {
         return isValidParam(vm);

      } catch (InvalidArgument ex) {
         _logger.error(ex);
         result.setException(ex);
         return false;
      }
   }

   public boolean isValidParam(ManagedObjectReference vm) {
      // A null reference skips the inventory lookup and counts as valid.
      if (vm != null) {
         boolean isValid = _inventoryService.isValidVirtualMachine(vm);

         if (!isValid) {
            _logger.error("invalid virtual machine: " + vm);
            throw new InvalidArgument("vm");
         }
      }
      return true;
   }
}

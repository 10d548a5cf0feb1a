/*
 * Validates a disk by checking the VM it belongs to, through a VmValidator built over the same
 * inventory service.
 */
package com.vmware.sps.compliance;

import com.vmware.sps.InventoryService;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets an InvalidArgument fault on the result and returns false if the disk or its vm is not valid
 * True otherwise
 */
public class VmDiskValidator implements Validator<VirtualMachineDisk> {

   private VmValidator _vmValidator;
   private static final Log _logger = LogFactory.getLog(VmDiskValidator.class);

   public VmDiskValidator(InventoryService inventoryService) {
      _vmValidator = new VmValidator(inventoryService);
   }

   @Override
   public boolean isValidParam(VirtualMachineDisk disk, Future result) {
      try {
         if (disk == null) {
            result.setException(new InvalidArgument("Null VirtualMachineDisk"));
            return false;
         }
         // The one-argument check throws InvalidArgument for an unknown VM and returns true for a
         // null VM, so a disk without a VM passes.
         return _vmValidator.isValidParam(disk.getVm());

      } catch(Exception ex) {
         // Any exception, including the VM check's InvalidArgument, is replaced by a fault naming
         // "VirtualMachineDisk".
         _logger.error(ex);
         result.setException(new InvalidArgument("VirtualMachineDisk"));
         return false;
      }
   }
}

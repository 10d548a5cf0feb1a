/*
 * Stand-in for the data class of sps.profile.ComplianceResultForVmDisk.
 */
package com.vmware.vim.binding.impl.sps.profile;

import com.vmware.vim.binding.impl.vim.profile.ComplianceResultImpl;
import com.vmware.vim.binding.sps.profile.ComplianceResultForVmDisk;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;

public class ComplianceResultForVmDiskImpl extends ComplianceResultImpl
      implements ComplianceResultForVmDisk {

   private static final long serialVersionUID = 1L;

   private VirtualMachineDisk vmDisk;

   @Override
   public VirtualMachineDisk getVmDisk() {
      return vmDisk;
   }

   @Override
   public void setVmDisk(VirtualMachineDisk vmDisk) {
      this.vmDisk = vmDisk;
   }
}

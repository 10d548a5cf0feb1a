/*
 * Stand-in for the data class of sps.profile.VirtualMachineDisk.
 */
package com.vmware.vim.binding.impl.sps.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualMachineDiskImpl extends DataObjectImpl implements VirtualMachineDisk {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference vm;
   private int diskKey;

   @Override
   public ManagedObjectReference getVm() {
      return vm;
   }

   @Override
   public void setVm(ManagedObjectReference vm) {
      this.vm = vm;
   }

   @Override
   public int getDiskKey() {
      return diskKey;
   }

   @Override
   public void setDiskKey(int diskKey) {
      this.diskKey = diskKey;
   }
}

/*
 * Stand-in for the binding data type vim.vm.VirtualHardware.
 */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;

public class VirtualHardware extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * Only the device list is kept here; the vSphere type also holds numCPU and memoryMB.
    */
   private VirtualDevice[] device;

   public VirtualDevice[] getDevice() {
      return device;
   }

   public void setDevice(VirtualDevice[] device) {
      this.device = device;
   }
}

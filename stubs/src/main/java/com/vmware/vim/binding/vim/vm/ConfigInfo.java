/*
 * Stand-in for the binding data type vim.vm.ConfigInfo.
 */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ConfigInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private VirtualHardware hardware;

   public VirtualHardware getHardware() {
      return hardware;
   }

   public void setHardware(VirtualHardware hardware) {
      this.hardware = hardware;
   }
}

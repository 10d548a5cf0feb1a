/*
 * Stand-in for the binding data type vim.host.ConfigManager.
 */
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ConfigManager extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference vsanInternalSystem;

   public ManagedObjectReference getVsanInternalSystem() {
      return vsanInternalSystem;
   }

   public void setVsanInternalSystem(ManagedObjectReference vsanInternalSystem) {
      this.vsanInternalSystem = vsanInternalSystem;
   }
}

/*
 * Stand-in for the binding data type vim.vm.replication.DeviceGroupId.
 */
package com.vmware.vim.binding.vim.vm.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class DeviceGroupId extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private String id;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }
}

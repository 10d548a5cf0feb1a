/*
 * Stand-in for the data class of sms.storage.replication.VirtualMachineUUID.
 */
package com.vmware.vim.binding.impl.sms.storage.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sms.storage.replication.VirtualMachineUUID;

public class VirtualMachineUUIDImpl extends DataObjectImpl implements VirtualMachineUUID {

   private static final long serialVersionUID = 1L;

   private String vmInstanceUuid;

   public VirtualMachineUUIDImpl() {
   }

   public VirtualMachineUUIDImpl(String vmInstanceUuid) {
      this.vmInstanceUuid = vmInstanceUuid;
   }

   @Override
   public String getVmInstanceUuid() {
      return vmInstanceUuid;
   }

   @Override
   public void setVmInstanceUuid(String vmInstanceUuid) {
      this.vmInstanceUuid = vmInstanceUuid;
   }
}

/*
 * Stand-in for the data class of vasa.data.policy.ReconfiguredVirtualMachineInfo.
 */
package com.vmware.vim.binding.impl.vasa.data.policy;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sms.storage.replication.VirtualMachineUUID;
import com.vmware.vim.binding.vasa.data.policy.PolicyReconfigurationOperation;
import com.vmware.vim.binding.vasa.data.policy.ReconfiguredDiskInfo;
import com.vmware.vim.binding.vasa.data.policy.ReconfiguredVirtualMachineInfo;

public class ReconfiguredVirtualMachineInfoImpl extends DataObjectImpl
      implements ReconfiguredVirtualMachineInfo {

   private static final long serialVersionUID = 1L;

   private VirtualMachineUUID vmInstanceUuid;
   private PolicyReconfigurationOperation vmOperation;
   private ReconfiguredDiskInfo[] disk;

   @Override
   public VirtualMachineUUID getVmInstanceUuid() {
      return vmInstanceUuid;
   }

   @Override
   public void setVmInstanceUuid(VirtualMachineUUID vmInstanceUuid) {
      this.vmInstanceUuid = vmInstanceUuid;
   }

   @Override
   public PolicyReconfigurationOperation getVmOperation() {
      return vmOperation;
   }

   @Override
   public void setVmOperation(PolicyReconfigurationOperation vmOperation) {
      this.vmOperation = vmOperation;
   }

   @Override
   public ReconfiguredDiskInfo[] getDisk() {
      return disk;
   }

   @Override
   public void setDisk(ReconfiguredDiskInfo[] disk) {
      this.disk = disk;
   }
}

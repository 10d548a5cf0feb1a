/*
 * Stand-in for the binding data type vasa.data.policy.ReconfiguredVirtualMachineInfo.
 */
package com.vmware.vim.binding.vasa.data.policy;

import com.vmware.vim.binding.sms.storage.replication.VirtualMachineUUID;

public interface ReconfiguredVirtualMachineInfo extends ReconfiguredObjectInfo {

   VirtualMachineUUID getVmInstanceUuid();

   void setVmInstanceUuid(VirtualMachineUUID vmInstanceUuid);

   PolicyReconfigurationOperation getVmOperation();

   void setVmOperation(PolicyReconfigurationOperation vmOperation);

   ReconfiguredDiskInfo[] getDisk();

   void setDisk(ReconfiguredDiskInfo[] disk);
}

/*
 * Stand-in for the binding data type vim.vm.replication.ReplicationGroupId.
 */
package com.vmware.vim.binding.vim.vm.replication;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ReplicationGroupId extends DataObject {

   FaultDomainId getFaultDomainId();

   void setFaultDomainId(FaultDomainId faultDomainId);

   DeviceGroupId getDeviceGroupId();

   void setDeviceGroupId(DeviceGroupId deviceGroupId);
}

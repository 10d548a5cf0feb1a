/*
 * Stand-in for the data class of vim.vm.replication.ReplicationGroupId.
 */
package com.vmware.vim.binding.impl.vim.vm.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

public class ReplicationGroupIdImpl extends DataObjectImpl implements ReplicationGroupId {

   private static final long serialVersionUID = 1L;

   private FaultDomainId faultDomainId;
   private DeviceGroupId deviceGroupId;

   @Override
   public FaultDomainId getFaultDomainId() {
      return faultDomainId;
   }

   @Override
   public void setFaultDomainId(FaultDomainId faultDomainId) {
      this.faultDomainId = faultDomainId;
   }

   @Override
   public DeviceGroupId getDeviceGroupId() {
      return deviceGroupId;
   }

   @Override
   public void setDeviceGroupId(DeviceGroupId deviceGroupId) {
      this.deviceGroupId = deviceGroupId;
   }
}

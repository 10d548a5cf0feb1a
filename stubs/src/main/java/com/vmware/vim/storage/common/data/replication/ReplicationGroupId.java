/*
 * Stand-in for the storage common library's ReplicationGroupId: a replication group, by its
 * fault domain id and device group id.
 */
package com.vmware.vim.storage.common.data.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ReplicationGroupId extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private String faultDomainId;
   private String deviceGroupId;

   public ReplicationGroupId() {
   }

   public String getFaultDomainId() {
      return faultDomainId;
   }

   public void setFaultDomainId(String faultDomainId) {
      this.faultDomainId = faultDomainId;
   }

   public String getDeviceGroupId() {
      return deviceGroupId;
   }

   public void setDeviceGroupId(String deviceGroupId) {
      this.deviceGroupId = deviceGroupId;
   }
}

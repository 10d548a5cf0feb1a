/*
 * Stand-in for the data class of sms.storage.replication.VirtualDiskKey.
 */
package com.vmware.vim.binding.impl.sms.storage.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sms.storage.replication.VirtualDiskKey;

public class VirtualDiskKeyImpl extends DataObjectImpl implements VirtualDiskKey {

   private static final long serialVersionUID = 1L;

   private String vmInstanceUuid;
   private int deviceKey;

   public VirtualDiskKeyImpl() {
   }

   public VirtualDiskKeyImpl(String vmInstanceUuid, int deviceKey) {
      this.vmInstanceUuid = vmInstanceUuid;
      this.deviceKey = deviceKey;
   }

   @Override
   public String getVmInstanceUuid() {
      return vmInstanceUuid;
   }

   @Override
   public void setVmInstanceUuid(String vmInstanceUuid) {
      this.vmInstanceUuid = vmInstanceUuid;
   }

   @Override
   public int getDeviceKey() {
      return deviceKey;
   }

   @Override
   public void setDeviceKey(int deviceKey) {
      this.deviceKey = deviceKey;
   }
}

/*
 * Stand-in for the binding data type sms.storage.replication.VirtualDiskKey.
 */
package com.vmware.vim.binding.sms.storage.replication;

import com.vmware.vim.binding.vmodl.DataObject;

public interface VirtualDiskKey extends DataObject {

   String getVmInstanceUuid();

   void setVmInstanceUuid(String vmInstanceUuid);

   int getDeviceKey();

   void setDeviceKey(int deviceKey);
}

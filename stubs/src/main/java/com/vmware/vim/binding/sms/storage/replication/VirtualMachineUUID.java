/*
 * Stand-in for the binding data type sms.storage.replication.VirtualMachineUUID.
 */
package com.vmware.vim.binding.sms.storage.replication;

import com.vmware.vim.binding.vmodl.DataObject;

public interface VirtualMachineUUID extends DataObject {

   String getVmInstanceUuid();

   void setVmInstanceUuid(String vmInstanceUuid);
}

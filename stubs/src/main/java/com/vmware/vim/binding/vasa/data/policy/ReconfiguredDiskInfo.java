/*
 * Stand-in for the binding data type vasa.data.policy.ReconfiguredDiskInfo.
 */
package com.vmware.vim.binding.vasa.data.policy;

import com.vmware.vim.binding.sms.storage.replication.VirtualDiskKey;
import com.vmware.vim.binding.vmodl.DataObject;

public interface ReconfiguredDiskInfo extends DataObject {

   VirtualDiskKey getDiskId();

   void setDiskId(VirtualDiskKey diskId);

   PolicyReconfigurationOperation getDiskOperation();

   void setDiskOperation(PolicyReconfigurationOperation diskOperation);
}

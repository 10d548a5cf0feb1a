/*
 * Stand-in for the data class of vasa.data.policy.ReconfiguredDiskInfo.
 */
package com.vmware.vim.binding.impl.vasa.data.policy;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sms.storage.replication.VirtualDiskKey;
import com.vmware.vim.binding.vasa.data.policy.PolicyReconfigurationOperation;
import com.vmware.vim.binding.vasa.data.policy.ReconfiguredDiskInfo;

public class ReconfiguredDiskInfoImpl extends DataObjectImpl implements ReconfiguredDiskInfo {

   private static final long serialVersionUID = 1L;

   private VirtualDiskKey diskId;
   private PolicyReconfigurationOperation diskOperation;

   @Override
   public VirtualDiskKey getDiskId() {
      return diskId;
   }

   @Override
   public void setDiskId(VirtualDiskKey diskId) {
      this.diskId = diskId;
   }

   @Override
   public PolicyReconfigurationOperation getDiskOperation() {
      return diskOperation;
   }

   @Override
   public void setDiskOperation(PolicyReconfigurationOperation diskOperation) {
      this.diskOperation = diskOperation;
   }
}

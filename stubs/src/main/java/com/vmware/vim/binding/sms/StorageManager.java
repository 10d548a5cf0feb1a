/*
 * Stand-in for the binding managed object sms.StorageManager.
 */
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.sms.storage.replication.GroupOperationResult;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface StorageManager extends ManagedObject {

   void queryReplicationGroupInfo(ReplicationGroupFilter filter,
         Future<GroupOperationResult[]> result);
}

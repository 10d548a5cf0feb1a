/*
 * Stand-in for the binding data type sms.ReplicationGroupFilter.
 */
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.DataObject;

public interface ReplicationGroupFilter extends DataObject {

   ReplicationGroupId[] getGroupId();

   void setGroupId(ReplicationGroupId[] groupId);
}

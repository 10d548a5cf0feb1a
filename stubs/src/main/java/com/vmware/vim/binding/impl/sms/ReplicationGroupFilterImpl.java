/*
 * Stand-in for the data class of sms.ReplicationGroupFilter.
 */
package com.vmware.vim.binding.impl.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sms.ReplicationGroupFilter;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

public class ReplicationGroupFilterImpl extends DataObjectImpl implements ReplicationGroupFilter {

   private static final long serialVersionUID = 1L;

   private ReplicationGroupId[] groupId;

   @Override
   public ReplicationGroupId[] getGroupId() {
      return groupId;
   }

   @Override
   public void setGroupId(ReplicationGroupId[] groupId) {
      this.groupId = groupId;
   }
}

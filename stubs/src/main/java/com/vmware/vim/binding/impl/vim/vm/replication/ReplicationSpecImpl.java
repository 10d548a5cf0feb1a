/*
 * Stand-in for the data class of vim.vm.replication.ReplicationSpec.
 */
package com.vmware.vim.binding.impl.vim.vm.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;

public class ReplicationSpecImpl extends DataObjectImpl implements ReplicationSpec {

   private static final long serialVersionUID = 1L;

   private ReplicationGroupId replicationGroupId;

   public ReplicationSpecImpl() {
   }

   public ReplicationSpecImpl(ReplicationGroupId replicationGroupId) {
      this.replicationGroupId = replicationGroupId;
   }

   @Override
   public ReplicationGroupId getReplicationGroupId() {
      return replicationGroupId;
   }

   @Override
   public void setReplicationGroupId(ReplicationGroupId replicationGroupId) {
      this.replicationGroupId = replicationGroupId;
   }
}

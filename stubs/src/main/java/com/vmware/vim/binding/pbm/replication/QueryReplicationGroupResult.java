/*
 * Stand-in for the PBM binding type pbm.replication.QueryReplicationGroupResult.
 */
package com.vmware.vim.binding.pbm.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

public class QueryReplicationGroupResult extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ServerObjectRef object;
   public ReplicationGroupId replicationGroupId;
   public Exception fault;

   public QueryReplicationGroupResult() {
   }

   public ServerObjectRef getObject() {
      return object;
   }

   public void setObject(ServerObjectRef object) {
      this.object = object;
   }

   public ReplicationGroupId getReplicationGroupId() {
      return replicationGroupId;
   }

   public void setReplicationGroupId(ReplicationGroupId replicationGroupId) {
      this.replicationGroupId = replicationGroupId;
   }

   public Exception getFault() {
      return fault;
   }

   public void setFault(Exception fault) {
      this.fault = fault;
   }
}

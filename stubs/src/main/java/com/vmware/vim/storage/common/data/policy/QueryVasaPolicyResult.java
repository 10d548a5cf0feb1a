/*
 * Stand-in for the storage common library's QueryVasaPolicyResult: what a storage provider
 * answers for one object about its policy: the replication group it is in, or a fault.
 */
package com.vmware.vim.storage.common.data.policy;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

public class QueryVasaPolicyResult extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private ServerObjectRef object;
   private ReplicationGroupId replicationGroupId;
   private Exception fault;

   public QueryVasaPolicyResult() {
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
}

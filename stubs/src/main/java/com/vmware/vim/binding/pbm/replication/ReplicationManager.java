/*
 * Stand-in for the PBM binding type pbm.replication.ReplicationManager.
 */
package com.vmware.vim.binding.pbm.replication;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ReplicationManager extends ManagedObject {

   void queryReplicationGroups(ServerObjectRef[] entities,
         Future<QueryReplicationGroupResult[]> resultsFuture);
}

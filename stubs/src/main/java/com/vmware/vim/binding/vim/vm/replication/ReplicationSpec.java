/*
 * Stand-in for the binding data type vim.vm.replication.ReplicationSpec.
 */
package com.vmware.vim.binding.vim.vm.replication;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ReplicationSpec extends DataObject {

   ReplicationGroupId getReplicationGroupId();

   void setReplicationGroupId(ReplicationGroupId replicationGroupId);
}

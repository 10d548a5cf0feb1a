/*
 * Stand-in for the PBM binding type pbm.placement.MatchingReplicationResources.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

public class MatchingReplicationResources extends MatchingResources {

   private static final long serialVersionUID = 1L;

   public ReplicationGroupId[] replicationGroup;

   public MatchingReplicationResources() {
   }

   public ReplicationGroupId[] getReplicationGroup() {
      return replicationGroup;
   }

   public void setReplicationGroup(ReplicationGroupId[] replicationGroup) {
      this.replicationGroup = replicationGroup;
   }
}

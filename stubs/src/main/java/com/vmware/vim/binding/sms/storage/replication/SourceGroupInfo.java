/*
 * Stand-in for the binding data type sms.storage.replication.SourceGroupInfo.
 */
package com.vmware.vim.binding.sms.storage.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

/**
 * Unlike the SMS API type, which also has name, description, state and member info, this stub
 * keeps only the replica targets.
 */
public class SourceGroupInfo extends GroupInfo {

   private static final long serialVersionUID = 1L;

   private SourceGroupInfo.ReplicationTargetInfo[] replica;

   public SourceGroupInfo.ReplicationTargetInfo[] getReplica() {
      return replica;
   }

   public void setReplica(SourceGroupInfo.ReplicationTargetInfo[] replica) {
      this.replica = replica;
   }

   public static class ReplicationTargetInfo extends DataObjectImpl {

      private static final long serialVersionUID = 1L;

      private ReplicationGroupId targetGroupId;

      public ReplicationGroupId getTargetGroupId() {
         return targetGroupId;
      }

      public void setTargetGroupId(ReplicationGroupId targetGroupId) {
         this.targetGroupId = targetGroupId;
      }
   }
}

/*
 * Stand-in for the binding data type sms.storage.replication.QueryReplicationGroupSuccessResult.
 */
package com.vmware.vim.binding.sms.storage.replication;

public class QueryReplicationGroupSuccessResult extends GroupOperationResult {

   private static final long serialVersionUID = 1L;

   private GroupInfo rgInfo;

   public GroupInfo getRgInfo() {
      return rgInfo;
   }

   public void setRgInfo(GroupInfo rgInfo) {
      this.rgInfo = rgInfo;
   }
}

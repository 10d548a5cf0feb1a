/*
 * Stand-in for the binding data type sms.storage.replication.TargetGroupInfo.
 */
package com.vmware.vim.binding.sms.storage.replication;

public class TargetGroupInfo extends GroupInfo {

   private static final long serialVersionUID = 1L;

   private String state;

   public String getState() {
      return state;
   }

   public void setState(String state) {
      this.state = state;
   }
}

/*
 * Stand-in for the PBM binding type pbm.profile.ReconfigOutcome.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;

public class ReconfigOutcome extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ServerObjectRef entity;
   public String taskMoid;
   public Exception fault;

   public ReconfigOutcome() {
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }

   public String getTaskMoid() {
      return taskMoid;
   }

   public void setTaskMoid(String taskMoid) {
      this.taskMoid = taskMoid;
   }

   public Exception getFault() {
      return fault;
   }

   public void setFault(Exception fault) {
      this.fault = fault;
   }
}

/*
 * Stand-in for the PBM binding type pbm.profile.AssociateAndApplyPolicyStatus.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.PolicyStatus;

public class AssociateAndApplyPolicyStatus extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ServerObjectRef entity;
   public String status;
   public Exception fault;

   public AssociateAndApplyPolicyStatus() {
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }

   public String getStatus() {
      return status;
   }

   public void setStatus(String status) {
      this.status = status;
   }

   public Exception getFault() {
      return fault;
   }

   public void setFault(Exception fault) {
      this.fault = fault;
   }

   public enum PolicyStatus {
      success, failed, invalid
   }
}

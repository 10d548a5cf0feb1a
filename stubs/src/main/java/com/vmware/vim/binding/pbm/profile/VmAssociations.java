/*
 * Stand-in for the PBM binding type pbm.profile.VmAssociations.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;

public class VmAssociations extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String operation;
   public ServerObjectRef vm;
   public PolicyAssociation[] policyAssociations;
   public Exception fault;

   public VmAssociations() {
   }

   public VmAssociations(String operation, ServerObjectRef vm,
         PolicyAssociation[] policyAssociations, Exception fault) {
      this.operation = operation;
      this.vm = vm;
      this.policyAssociations = policyAssociations;
      this.fault = fault;
   }

   public String getOperation() {
      return operation;
   }

   public void setOperation(String operation) {
      this.operation = operation;
   }

   public ServerObjectRef getVm() {
      return vm;
   }

   public void setVm(ServerObjectRef vm) {
      this.vm = vm;
   }

   public PolicyAssociation[] getPolicyAssociations() {
      return policyAssociations;
   }

   public void setPolicyAssociations(PolicyAssociation[] policyAssociations) {
      this.policyAssociations = policyAssociations;
   }

   public Exception getFault() {
      return fault;
   }

   public void setFault(Exception fault) {
      this.fault = fault;
   }

   public enum Operation {
      RECONFIGURE
   }
}

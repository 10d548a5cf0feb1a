/*
 * Stand-in for the PBM binding type pbm.capability.CapabilityInstance.
 */
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class CapabilityInstance extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public CapabilityMetadata.UniqueId id;
   public ConstraintInstance[] constraint;

   public CapabilityInstance() {
   }

   public CapabilityInstance(CapabilityMetadata.UniqueId id, ConstraintInstance[] constraint) {
      this.id = id;
      this.constraint = constraint;
   }

   public CapabilityMetadata.UniqueId getId() {
      return id;
   }

   public void setId(CapabilityMetadata.UniqueId id) {
      this.id = id;
   }

   public ConstraintInstance[] getConstraint() {
      return constraint;
   }

   public void setConstraint(ConstraintInstance[] constraint) {
      this.constraint = constraint;
   }
}

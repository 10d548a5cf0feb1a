/*
 * Stand-in for the PBM binding type pbm.capability.ConstraintInstance.
 */
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ConstraintInstance extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public PropertyInstance[] propertyInstance;

   public ConstraintInstance() {
   }

   public ConstraintInstance(PropertyInstance[] propertyInstance) {
      this.propertyInstance = propertyInstance;
   }

   public PropertyInstance[] getPropertyInstance() {
      return propertyInstance;
   }

   public void setPropertyInstance(PropertyInstance[] propertyInstance) {
      this.propertyInstance = propertyInstance;
   }
}

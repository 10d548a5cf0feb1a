/*
 * Stand-in for the PBM binding type pbm.capability.types.DiscreteSet.
 */
package com.vmware.vim.binding.pbm.capability.types;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class DiscreteSet extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public Object[] values;

   public DiscreteSet() {
   }

   public DiscreteSet(Object[] values) {
      this.values = values;
   }

   public Object[] getValues() {
      return values;
   }

   public void setValues(Object[] values) {
      this.values = values;
   }
}

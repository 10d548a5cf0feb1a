/*
 * Stand-in for the PBM binding type pbm.capability.types.Range.
 */
package com.vmware.vim.binding.pbm.capability.types;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class Range extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public Object min;
   public Object max;

   public Range() {
   }

   public Range(Object min, Object max) {
      this.min = min;
      this.max = max;
   }

   public Object getMin() {
      return min;
   }

   public void setMin(Object min) {
      this.min = min;
   }

   public Object getMax() {
      return max;
   }

   public void setMax(Object max) {
      this.max = max;
   }
}

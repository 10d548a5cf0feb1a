/*
 * Stand-in for the PBM binding type pbm.capability.types.TimeSpan.
 */
package com.vmware.vim.binding.pbm.capability.types;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class TimeSpan extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public int value;
   public String unit;

   public TimeSpan() {
   }

   public TimeSpan(int value, String unit) {
      this.value = value;
      this.unit = unit;
   }

   public int getValue() {
      return value;
   }

   public void setValue(int value) {
      this.value = value;
   }

   public String getUnit() {
      return unit;
   }

   public void setUnit(String unit) {
      this.unit = unit;
   }
}

/*
 * Stand-in for the PBM binding type pbm.capability.types.DescriptiveValue.
 */
package com.vmware.vim.binding.pbm.capability.types;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;

public class DescriptiveValue extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ExtendedElementDescription description;
   public Object value;

   public DescriptiveValue() {
   }

   public DescriptiveValue(ExtendedElementDescription description, Object value) {
      this.description = description;
      this.value = value;
   }

   public ExtendedElementDescription getDescription() {
      return description;
   }

   public void setDescription(ExtendedElementDescription description) {
      this.description = description;
   }

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}

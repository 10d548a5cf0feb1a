/*
 * Stand-in for the PBM binding type pbm.capability.PropertyInstance.
 */
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class PropertyInstance extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String id;
   public String operator;
   public Object value;

   public PropertyInstance() {
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getOperator() {
      return operator;
   }

   public void setOperator(String operator) {
      this.operator = operator;
   }

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}

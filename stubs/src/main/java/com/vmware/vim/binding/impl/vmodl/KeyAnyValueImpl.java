/*
 * Stand-in for the vmodl binding runtime: the data class of KeyAnyValue.
 */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class KeyAnyValueImpl extends DataObjectImpl implements KeyAnyValue {

   private static final long serialVersionUID = 1L;

   private String key;
   private Object value;

   @Override
   public String getKey() {
      return key;
   }

   @Override
   public void setKey(String key) {
      this.key = key;
   }

   @Override
   public Object getValue() {
      return value;
   }

   @Override
   public void setValue(Object value) {
      this.value = value;
   }
}

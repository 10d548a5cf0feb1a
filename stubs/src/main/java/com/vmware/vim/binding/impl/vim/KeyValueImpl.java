/*
 * Stand-in for the data class of vim.KeyValue.
 */
package com.vmware.vim.binding.impl.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.KeyValue;

public class KeyValueImpl extends DataObjectImpl implements KeyValue {

   private static final long serialVersionUID = 1L;

   private String key;
   private String value;

   @Override
   public String getKey() {
      return key;
   }

   @Override
   public void setKey(String key) {
      this.key = key;
   }

   @Override
   public String getValue() {
      return value;
   }

   @Override
   public void setValue(String value) {
      this.value = value;
   }
}

/*
 * Stand-in for the binding data type vim.KeyValue.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public interface KeyValue extends DataObject {

   String getKey();

   void setKey(String key);

   String getValue();

   void setValue(String value);
}

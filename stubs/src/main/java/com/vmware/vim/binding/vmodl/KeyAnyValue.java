/*
 * Stand-in for the vmodl binding runtime: a key with a value of any type.
 */
package com.vmware.vim.binding.vmodl;

public interface KeyAnyValue extends DataObject {

   String getKey();

   void setKey(String key);

   Object getValue();

   void setValue(Object value);
}

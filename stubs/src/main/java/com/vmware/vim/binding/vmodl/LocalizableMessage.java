/*
 * Stand-in for the vmodl binding runtime: a message given by a key into a message catalog,
 * with its arguments and a default text.
 */
package com.vmware.vim.binding.vmodl;

public interface LocalizableMessage extends DataObject {

   String getKey();

   void setKey(String key);

   KeyAnyValue[] getArg();

   void setArg(KeyAnyValue[] arg);

   String getMessage();

   void setMessage(String message);
}

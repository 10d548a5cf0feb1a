/*
 * Stand-in for the vmodl binding runtime: the data class of LocalizableMessage.
 */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

public class LocalizableMessageImpl extends DataObjectImpl implements LocalizableMessage {

   private static final long serialVersionUID = 1L;

   private String key;
   private KeyAnyValue[] arg;
   private String message;

   @Override
   public String getKey() {
      return key;
   }

   @Override
   public void setKey(String key) {
      this.key = key;
   }

   @Override
   public KeyAnyValue[] getArg() {
      return arg;
   }

   @Override
   public void setArg(KeyAnyValue[] arg) {
      this.arg = arg;
   }

   @Override
   public String getMessage() {
      return message;
   }

   @Override
   public void setMessage(String message) {
      this.message = message;
   }
}

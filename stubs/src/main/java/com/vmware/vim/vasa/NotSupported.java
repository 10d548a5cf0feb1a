/*
 * Stand-in for the VASA fault NotSupported: a VASA provider does not support the call.
 */
package com.vmware.vim.vasa;

public class NotSupported extends Exception {

   private static final long serialVersionUID = 1L;

   public NotSupported(String message) {
      super(message);
   }
}

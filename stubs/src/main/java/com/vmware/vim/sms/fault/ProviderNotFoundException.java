/*
 * Stand-in for the SMS fault ProviderNotFoundException.
 */
package com.vmware.vim.sms.fault;

public class ProviderNotFoundException extends Exception {

   private static final long serialVersionUID = 1L;

   public ProviderNotFoundException(String message) {
      super(message);
   }
}

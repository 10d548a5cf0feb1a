/*
 * Stand-in for the SMS fault ProviderNotActiveException.
 */
package com.vmware.vim.sms.fault;

public class ProviderNotActiveException extends Exception {

   private static final long serialVersionUID = 1L;

   public ProviderNotActiveException(String message) {
      super(message);
   }
}

/*
 * Stand-in for the storage common library's NotImplementedException: an operation that an
 * implementation does not offer.
 */
package com.vmware.vim.storage.common.fault;

public class NotImplementedException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public NotImplementedException(String message) {
      super(message);
   }
}

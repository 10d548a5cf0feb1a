/*
 * Stand-in for the query-service client's ValidationException.
 */
package com.vmware.vim.query.client.exception;

public class ValidationException extends ClientException {

   private static final long serialVersionUID = 1L;

   public ValidationException(String message) {
      super(message);
   }
}

/*
 * Stand-in for the query-service client's UnauthenticatedException.
 */
package com.vmware.vim.query.client.exception;

public class UnauthenticatedException extends ClientException {

   private static final long serialVersionUID = 1L;

   public UnauthenticatedException(String message) {
      super(message);
   }
}

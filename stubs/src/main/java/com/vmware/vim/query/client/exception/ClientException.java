/*
 * Stand-in for the query-service client's ClientException.
 */
package com.vmware.vim.query.client.exception;

public class ClientException extends Exception {

   private static final long serialVersionUID = 1L;

   public ClientException(String message) {
      super(message);
   }

   public ClientException(String message, Throwable cause) {
      super(message, cause);
   }
}

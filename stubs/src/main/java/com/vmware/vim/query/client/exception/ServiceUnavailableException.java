/*
 * Stand-in for the query-service client's ServiceUnavailableException.
 */
package com.vmware.vim.query.client.exception;

public class ServiceUnavailableException extends ClientException {

   private static final long serialVersionUID = 1L;

   public ServiceUnavailableException(String message) {
      super(message);
   }
}

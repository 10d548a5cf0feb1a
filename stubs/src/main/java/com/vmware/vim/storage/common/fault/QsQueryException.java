/*
 * Stand-in for the storage common library's QsQueryException: a query-service query or its
 * result could not be handled.
 */
package com.vmware.vim.storage.common.fault;

public class QsQueryException extends Exception {

   private static final long serialVersionUID = 1L;

   public QsQueryException(String message) {
      super(message);
   }

   public QsQueryException(String message, Throwable cause) {
      super(message, cause);
   }
}

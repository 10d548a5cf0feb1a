/*
 * Stand-in for the storage common library's QsConnectionException: the query service could not
 * be reached.
 */
package com.vmware.vim.storage.common.fault;

public class QsConnectionException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public QsConnectionException(Throwable cause) {
      super(cause);
   }
}

/*
 * Unchecked exception that carries a message together with the underlying cause of a failed
 * persistence operation.
 */
package com.vmware.pbm.persistence.exception;

public class PersistenceOperationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public PersistenceOperationException(String msg, Throwable cause) {
      super(msg, cause);
   }
}

/*
 * Unchecked exception for failures while creating a QS client, built from a message, a cause, or
 * both.
 */
package com.vmware.pbm.qs.exception;

public class QsClientCreationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public QsClientCreationException(String message, Throwable cause) {
      super(message, cause);
   }

   public QsClientCreationException(String message) {
      super(message);
   }

   public QsClientCreationException(Throwable cause) {
      super(cause);
   }
}

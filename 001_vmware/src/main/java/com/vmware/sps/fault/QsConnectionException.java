/*
 * Unchecked exception with all four standard constructors: none, message, message with cause, and
 * cause alone, where the message then comes from the cause.
 */
package com.vmware.sps.fault;

public class QsConnectionException extends RuntimeException {

   private static final long serialVersionUID = 8363704954187422287L;


   public QsConnectionException() {
      super();
   }

   public QsConnectionException(String message) {
      super(message);
   }

   public QsConnectionException(String message, Throwable cause) {
      super(message, cause);
   }

   public QsConnectionException(Throwable cause) {
      super(cause);
   }

}

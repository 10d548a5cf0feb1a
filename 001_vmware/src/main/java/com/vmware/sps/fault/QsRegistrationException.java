/*
 * Unchecked exception taking a message, or a message together with the cause that produced it.
 */
package com.vmware.sps.fault;

public class QsRegistrationException extends RuntimeException {

   private static final long serialVersionUID = -8122772879854963003L;

   public QsRegistrationException(String msg){
      super(msg);
   }
   

   public QsRegistrationException(String msg, Throwable cause ) {
      super(msg, cause);
   }

}

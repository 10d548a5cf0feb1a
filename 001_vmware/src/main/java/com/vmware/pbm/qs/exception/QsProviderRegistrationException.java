package com.vmware.pbm.qs.exception;

/**
 * Exception thrown when an attempt to register QS provider fails.
 */
public class QsProviderRegistrationException extends RuntimeException {

   /**
    * Fixed serial version; unchecked, so a failed registration propagates to the caller unless
    * caught.
    */
   private static final long serialVersionUID = 1L;

   public QsProviderRegistrationException(String message) {
      super(message);
   }

   public QsProviderRegistrationException(String message, Throwable cause) {
      super(message, cause);
   }
}

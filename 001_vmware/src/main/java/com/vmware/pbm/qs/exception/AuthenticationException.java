package com.vmware.pbm.qs.exception;

/**
 * Unchecked failure to authenticate to the query service. The cause holds the error of the login
 * attempt.
 */
public class AuthenticationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * The exception is unchecked, so it passes through callers that do not declare it.
    */
   public AuthenticationException(String message, Throwable cause) {
      super(message, cause);
   }
}

/*
 * Unchecked exception with message-only and message-plus-reason constructors, so callers need not
 * declare it.
 */
package com.vmware.sps.fault;

public class ConnectionNotInitializedException extends RuntimeException {

   private static final long serialVersionUID = 5964988681757644934L;

   public ConnectionNotInitializedException(String msg) {
      super(msg);
   }

   public ConnectionNotInitializedException(String msg, Throwable reason) {
      super(msg, reason);
   }
}

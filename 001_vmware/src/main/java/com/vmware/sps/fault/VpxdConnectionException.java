/*
 * Unchecked exception carrying a message, with an overload that also records the underlying
 * reason.
 */
package com.vmware.sps.fault;

public class VpxdConnectionException extends RuntimeException {

   private static final long serialVersionUID = 140425092460403225L;

   public VpxdConnectionException(String msg) {
      super(msg);
   }

   public VpxdConnectionException(String msg, Throwable reason) {
      super(msg, reason);
   }
}

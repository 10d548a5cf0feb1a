/*
 * Unchecked exception built from a message, or from a message plus the cause that triggered it.
 */
package com.vmware.sps.fault;

public class VcRegistrationException extends RuntimeException {
   
   private static final long serialVersionUID = -2276787968316421765L;

   public VcRegistrationException(String msg) {
      super(msg);
   }

   public VcRegistrationException(String msg, Throwable cause) {
      super(msg, cause);
   }
}

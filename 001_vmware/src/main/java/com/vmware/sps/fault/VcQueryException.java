/*
 * Unchecked exception that can be built from a message, a cause, or both together.
 */
package com.vmware.sps.fault;

public class VcQueryException extends RuntimeException {

   public VcQueryException(String message, Throwable cause) {
      super(message, cause);
   }

   public VcQueryException(String message) {
      super(message);
   }

   public VcQueryException(Throwable cause) {
      super(cause);
   }

}

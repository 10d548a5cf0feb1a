package com.vmware.sps.fault;

/**
 * Unchecked failure of a step of the inventory service data upgrade. It may wrap a cause.
 */
public class UpgradeException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * The exception is unchecked, so it propagates through callers that do not declare it, and the
    * cause may be absent.
    */
   public UpgradeException(String msg) {
      super(msg);
   }

   public UpgradeException(String msg, Throwable cause) {
      super(msg, cause);
   }
}

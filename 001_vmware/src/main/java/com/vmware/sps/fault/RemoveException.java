package com.vmware.sps.fault;

/**
 * Checked failure raised when an entity cannot be removed from the inventory service. It wraps
 * the cause.
 */
public class RemoveException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * Only this constructor exists, so every removal failure carries both a message and a cause.
    */
   public RemoveException(String msg, Throwable cause) {
      super(msg, cause);
   }
}

package com.vmware.sps.upgrade.b2b.patch.exception;

/**
 * Checked failure of a patch action. It wraps the cause.
 */
public class PatchException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * Throwable builds the message from the cause's toString, or leaves it null if the cause is
    * null.
    */
   public PatchException(Throwable cause) {
      super(cause);
   }
}

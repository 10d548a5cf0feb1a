package com.vmware.sps.upgrade.fault;

/**
 * Thrown when an operation fails because of invalid upgrade parameters.
 */
public class UpgradeParametersException extends Exception {
   private static final long serialVersionUID = -4836104383186461752L;

   /**
    * Checked exception, so callers must catch or declare it; the no-argument form carries neither
    * message nor cause.
    */
   public UpgradeParametersException() {
      super();
   }

   /**
    * Creates a data exception with the specified message.
    *
    * @param message
    *           The message describing the parameters exception.
    */
   public UpgradeParametersException(String message) {
      super(message);
   }

   public UpgradeParametersException(String message, Throwable cause) {
      super(message, cause);
   }

   /**
    * The message is taken from the cause's toString when a cause is given without a message.
    */
   public UpgradeParametersException(Throwable cause) {
      super(cause);
   }

}

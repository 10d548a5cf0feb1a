package com.vmware.sps.upgrade.fault;

/**
 * Thrown when an operation fails because the destination data failed to be stored.
 */
public class DestinationDataException extends Exception {

   private static final long serialVersionUID = 6729235572963493806L;

   /**
    * Checked exception, so callers must catch or declare it; the no-argument form carries neither
    * message nor cause.
    */
   public DestinationDataException() {
      super();
   }

   /**
    * Creates a data exception with the specified message.
    *
    * @param message
    *           The message describing the data exception.
    */
   public DestinationDataException(String message) {
      super(message);
   }

   public DestinationDataException(String message, Throwable cause) {
      super(message, cause);
   }

   /**
    * The message is taken from the cause's toString when a cause is given without a message.
    */
   public DestinationDataException(Throwable cause) {
      super(cause);
   }
}

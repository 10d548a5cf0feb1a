package com.vmware.sps.upgrade.fault;

/**
 * Thrown when an operation fails because the source data failed to be retrieved.
 */
public class SourceDataException extends Exception {
   private static final long serialVersionUID = -1596489087764382779L;

   /**
    * Checked exception, so callers must catch or declare it; the no-argument form carries neither
    * message nor cause.
    */
   public SourceDataException() {
      super();
   }

   /**
    * Creates a data exception with the specified message.
    *
    * @param message
    *           The message describing the data exception.
    */
   public SourceDataException(String message) {
      super(message);
   }

   public SourceDataException(String message, Throwable cause) {
      super(message, cause);
   }

   /**
    * The message is taken from the cause's toString when a cause is given without a message.
    */
   public SourceDataException(Throwable cause) {
      super(cause);
   }
}

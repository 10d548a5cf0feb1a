package com.vmware.pbm.util.exception;

/**
 * Raised when a document holds more items than the caller allows.
 */
public class TooManyItems extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * Only a message is carried, with no cause and no count fields.
    */
   public TooManyItems(String message) {
      super(message);
   }
}

package com.vmware.pbm.prov.validate;

/**
 * Checked failure of a pre-provision validation rule; the message says which rule failed and
 * why.
 */
public class ValidationException extends Exception {

   private static final long serialVersionUID = 1L;

   public ValidationException(String message) {
      super(message);
   }

   /**
    * This keeps the underlying error as the cause, while the message names the rule that failed.
    */
   public ValidationException(String message, Throwable cause) {
      super(message, cause);
   }
}

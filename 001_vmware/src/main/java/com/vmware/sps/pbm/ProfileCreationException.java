/*
 * Checked exception, so callers must catch or declare it; each constructor passes its message, and
 * optionally a cause, to Exception.
 */
package com.vmware.sps.pbm;

public class ProfileCreationException extends Exception {
   private static final long serialVersionUID = 7461421067111330545L;

   public ProfileCreationException(String message) {
      super(message);
   }

   public ProfileCreationException(String message, Throwable cause) {
      super(message, cause);
   }


}

package com.vmware.pbm.exception;

import com.vmware.pbm.compliance.exception.InvalidEntitySubject;

/**
 * Thrown when an entity has no associated profile.
 */
public class NoAssociatedProfileException extends InvalidEntitySubject {
   /**
    * Serial version UID
    */
   private static final long serialVersionUID = 1L;

   /**
    * Subclass of InvalidEntitySubject, so handlers for that type also catch this one.
    */
   public NoAssociatedProfileException(String msg, Exception cause) {
      super(msg, cause);
   }

   public NoAssociatedProfileException(Exception cause) {
      super(cause);
   }

   public NoAssociatedProfileException(String msg) {
      super(msg);
   }
}

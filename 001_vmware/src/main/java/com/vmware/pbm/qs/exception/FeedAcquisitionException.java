package com.vmware.pbm.qs.exception;

/**
 * Application exception thrown when an attempt to acquire a feed fails.
 */
public class FeedAcquisitionException extends Exception {

   /**
    * Declared constant so the serialized form stays stable; a checked exception, so callers must
    * handle a failed feed acquisition.
    */
   private static final long serialVersionUID = 1L;

   public FeedAcquisitionException(String msg) {
      super(msg);
   }

   public FeedAcquisitionException(String msg, Throwable cause) {
      super(msg, cause);
   }
}

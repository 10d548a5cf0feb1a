/*
 * Checked exception that callers must catch or declare; it takes a message and optionally a cause.
 */
package com.vmware.sps.fault;

public class FeedAcquisitionException extends Exception {
   private static final long serialVersionUID = 8859937514391101067L;


   public FeedAcquisitionException(String msg){
      super(msg);
   }

   public FeedAcquisitionException(String msg, Throwable cause ) {
      super(msg, cause);
   }

}

/*
 * Checked exception created from a message, optionally with the cause behind it.
 */
package com.vmware.sps.fault;

public class QsQueryException extends Exception {

   private static final long serialVersionUID = 8257094233131749885L;


   public QsQueryException(String msg){
      super(msg);
   }

   public QsQueryException(String msg, Throwable cause ) {
      super(msg, cause);
   }

}

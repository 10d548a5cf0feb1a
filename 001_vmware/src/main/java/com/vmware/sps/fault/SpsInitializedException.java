/*
 * Unchecked exception with a message, optionally chained to a cause so stack traces show both.
 */
package com.vmware.sps.fault;

public class SpsInitializedException extends RuntimeException{

   private static final long serialVersionUID = -3944619213882143814L;

   public SpsInitializedException(String msg){
      super(msg);
   }

   public SpsInitializedException(String msg, Throwable cause){
      super(msg, cause);
   }
}

/*
 * Checked exception built from a message, or from a message with its underlying cause.
 */
package com.vmware.sps.fault;

public class PersistenceException extends Exception{

   private static final long serialVersionUID = -6346926212926901399L;


   public PersistenceException(String msg){
      super(msg);
   }

   public PersistenceException(String msg, Throwable cause){
      super(msg, cause);
   }

}

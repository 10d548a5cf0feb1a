/*
 * Unchecked exception that callers need not declare, built from a message and optionally an
 * underlying reason.
 */
package com.vmware.sps.fault;

public class QueryServiceAccessException extends RuntimeException {

   private static final long serialVersionUID = 140425092460403228L;

   public QueryServiceAccessException(String msg) {
      super(msg);
   }

   public QueryServiceAccessException(String msg, Throwable reason) {
      super(msg, reason);
   }
}

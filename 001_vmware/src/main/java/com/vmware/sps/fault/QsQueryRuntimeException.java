/*
 * Wraps a checked QsQueryException in an unchecked one; getCause returns it typed, while the
 * message stays null.
 */
package com.vmware.sps.fault;

public class QsQueryRuntimeException extends RuntimeException {

   private QsQueryException qsQueryException;

   public QsQueryRuntimeException(QsQueryException e) {
      qsQueryException = e;
   }

   @Override
   public QsQueryException getCause() {
      return qsQueryException;
   }


}

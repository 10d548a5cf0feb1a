package com.vmware.pbm.util;

import java.util.concurrent.ExecutionException;

public class ExceptionUtil {
   /**
    * Unwrap this exception if it has a non-null cause
    *
    * @param e exception to unwrap
    * @return If exception unwrapping is possible, will return the cause of
    *         the given exception, otherwise the given exception itself is
    *         returned.
    * @throws Error
    *         If the cause of a given {@link ExecutionException} is an
    *         {@link Error} instance, it is thrown to avoid hiding serious
    *         errors that could be treated as ordinary exceptions.
    */
   public static Exception unwrapExecutionException(final Exception e) {
      // Only ExecutionException is unwrapped, and only by one level.
      if (e instanceof ExecutionException) {
         final Throwable cause = ((ExecutionException) e).getCause();
         if (cause == null) {
            return e;
         }
         // Errors are rethrown rather than returned, so they are not handled as ordinary
         // exceptions.
         if (cause instanceof Error) {
            throw (Error) cause;
         }
         // A checked-or-runtime cause is assumed; any other Throwable that is not an Error would
         // cause ClassCastException.
         return (Exception) cause;
      }

      return e;
   }

}

/*
 * Stand-in for the storage common library's ExceptionUtil: turns exceptions into the vmodl
 * faults that a managed-object method reports through its future.
 *
 * Converting an exception to a fault class: an exception that already is of the class is kept;
 * otherwise a new fault of the class is made (no-argument constructor), carrying the
 * exception's message, and, when the exception is itself a vmodl fault, that fault as its
 * fault cause. A class that is no vmodl fault is made with its (String) constructor when it has
 * one and gets the exception as its cause.
 */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

public final class ExceptionUtil {

   /** @return an InvalidArgument fault with the message and the name of the invalid property */
   public static InvalidArgument createInvalidArgumentException(String message, String invalidProperty) {
      InvalidArgument fault = new InvalidArgument();
      fault.setMessage(message);
      fault.setInvalidProperty(invalidProperty);
      return fault;
   }

   /** @return a PBMFault with the message */
   public static PBMFault createPbmFault(String message) {
      PBMFault fault = new PBMFault();
      fault.setMessage(message);
      return fault;
   }

   /** Converts the exception to the fault class (see the class comment). */
   public static <T extends Exception> T convertException(Exception e, Class<T> faultType) {
      return convertToFaultType(e, faultType);
   }

   /** Converts the exception or error to the fault class (see the class comment). */
   public static <T extends Exception> T convertToFaultType(Throwable e, Class<T> faultType) {
      if (faultType.isInstance(e)) {
         return faultType.cast(e);
      }
      String message = e == null ? null : (e.getMessage() != null ? e.getMessage() : e.toString());
      try {
         if (MethodFault.class.isAssignableFrom(faultType)) {
            T fault = faultType.getDeclaredConstructor().newInstance();
            MethodFault methodFault = (MethodFault) fault;
            methodFault.setMessage(message);
            if (isFault(e)) {
               methodFault.setFaultCause(e);
            }
            return fault;
         }
         if (RuntimeFault.class.isAssignableFrom(faultType)) {
            T fault = faultType.getDeclaredConstructor().newInstance();
            RuntimeFault runtimeFault = (RuntimeFault) fault;
            runtimeFault.setMessage(message);
            if (isFault(e)) {
               runtimeFault.setFaultCause(e);
            }
            return fault;
         }
         T exception;
         try {
            exception = faultType.getDeclaredConstructor(String.class).newInstance(message);
         } catch (NoSuchMethodException noStringConstructor) {
            exception = faultType.getDeclaredConstructor().newInstance();
         }
         if (e != null) {
            exception.initCause(e);
         }
         return exception;
      } catch (ReflectiveOperationException | IllegalStateException ex) {
         throw new IllegalArgumentException("Cannot make a " + faultType.getName() + " of " + e, ex);
      }
   }

   /** @return the exceptions, each converted to the fault class, in an array of that class */
   @SuppressWarnings("unchecked")
   public static <T extends Exception> T[] convertExceptionStack(Exception[] exceptions, Class<T> faultType) {
      if (exceptions == null) {
         return null;
      }
      T[] result = (T[]) Array.newInstance(faultType, exceptions.length);
      for (int i = 0; i < exceptions.length; i++) {
         result[i] = exceptions[i] == null ? null : convertToFaultType(exceptions[i], faultType);
      }
      return result;
   }

   /** Fails the future with the exception converted to the fault class. */
   public static void setFutureException(Exception e, Future<?> future,
                                         Class<? extends Exception> faultType) {
      future.setException(convertException(e, faultType));
   }

   /** @return whether the exception is a vmodl fault (a MethodFault or a RuntimeFault) */
   private static boolean isFault(Throwable e) {
      return e instanceof MethodFault || e instanceof RuntimeFault;
   }

   /**
    * @return the exception that an ExecutionException (or another wrapper: invocation target,
    *         completion) wraps, unwrapped as deep as the wrappers go; the exception itself when it
    *         wraps no exception
    */
   public static Exception unwrapExecutionException(Exception e) {
      Exception current = e;
      while ((current instanceof ExecutionException || current instanceof InvocationTargetException
            || current instanceof CompletionException) && current.getCause() instanceof Exception) {
         current = (Exception) current.getCause();
      }
      return current;
   }
}

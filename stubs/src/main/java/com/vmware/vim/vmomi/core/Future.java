/*
 * Stand-in for the vmomi core runtime: the future through which a managed-object method
 * delivers its result or its fault to whoever waits on it.
 */
package com.vmware.vim.vmomi.core;

public interface Future<T> extends java.util.concurrent.Future<T> {

   /** Completes the future with no value (for methods that return nothing). */
   void set();

   /** Completes the future with the method's result. */
   void set(T value);

   /** Completes the future with the method's fault. */
   void setException(Exception fault);
}

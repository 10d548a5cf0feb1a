/*
 * Stand-in for the vmomi core runtime: the fault raised when XML cannot be read back into
 * objects (an unknown type or property, a value that does not parse).
 */
package com.vmware.vim.vmomi.core.exception;

public class UnmarshallException extends Exception {

   private static final long serialVersionUID = 1L;

   public UnmarshallException(String message) {
      super(message);
   }

   public UnmarshallException(String message, Throwable cause) {
      super(message, cause);
   }
}

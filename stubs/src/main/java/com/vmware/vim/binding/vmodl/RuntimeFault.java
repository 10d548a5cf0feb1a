/*
 * Stand-in for the vmodl binding runtime: the base of the faults that any method may throw,
 * unchecked, as the project's code throws them from methods that declare none. It carries its
 * message and an optional cause, as MethodFault does.
 */
package com.vmware.vim.binding.vmodl;

public class RuntimeFault extends RuntimeException implements DataObject {

   private static final long serialVersionUID = 1L;

   private String message;
   private Throwable faultCause;

   public RuntimeFault() {
   }

   @Override
   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public Throwable getFaultCause() {
      return faultCause;
   }

   public void setFaultCause(Throwable faultCause) {
      this.faultCause = faultCause;
   }

   @Override
   public synchronized Throwable getCause() {
      return faultCause;
   }
}

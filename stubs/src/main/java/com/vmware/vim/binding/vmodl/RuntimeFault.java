/*
 * Stand-in for the vmodl binding runtime: the base of the faults that any method may throw.
 */
package com.vmware.vim.binding.vmodl;

public class RuntimeFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public RuntimeFault() {
   }

   public RuntimeFault(String message) {
      super(message);
   }

   public RuntimeFault(String message, Throwable faultCause) {
      super(message, faultCause);
   }
}

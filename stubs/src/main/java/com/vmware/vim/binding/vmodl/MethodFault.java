/*
 * Stand-in for the vmodl binding runtime: the base of the vmodl faults that a method declares,
 * a checked exception that is also a data object. It carries its message, an optional cause
 * and localizable messages.
 */
package com.vmware.vim.binding.vmodl;

public class MethodFault extends Exception implements DataObject {

   private static final long serialVersionUID = 1L;

   private String message;
   private Throwable faultCause;
   private LocalizableMessage[] faultMessage;

   public MethodFault() {
   }

   public MethodFault(String message) {
      this.message = message;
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

   public LocalizableMessage[] getFaultMessage() {
      return faultMessage;
   }

   public void setFaultMessage(LocalizableMessage[] faultMessage) {
      this.faultMessage = faultMessage;
   }
}

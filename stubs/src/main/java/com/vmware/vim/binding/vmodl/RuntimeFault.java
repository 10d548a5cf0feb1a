/*
 * Stand-in for the vmodl binding runtime: the base of the faults that any method may throw,
 * unchecked, as the project's code throws them from methods that declare none. It carries its
 * message, an optional cause and localizable messages, as MethodFault does.
 */
package com.vmware.vim.binding.vmodl;

public class RuntimeFault extends RuntimeException implements DataObject {

   private static final long serialVersionUID = 1L;

   private String message;
   private Throwable faultCause;
   private LocalizableMessage[] faultMessage;

   public RuntimeFault() {
   }

   public RuntimeFault(String message) {
      this.message = message;
   }

   public RuntimeFault(String message, Throwable faultCause) {
      this.message = message;
      this.faultCause = faultCause;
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

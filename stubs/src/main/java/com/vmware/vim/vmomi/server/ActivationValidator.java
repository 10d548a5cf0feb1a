/*
 * Stand-in for the vmomi server runtime: decides, before the server runs a call, whether the
 * call may run. It completes the future with set() to let the call run, or with
 * setException(fault) to refuse it; the caller then gets that fault.
 */
package com.vmware.vim.vmomi.server;

public interface ActivationValidator {

   void validate(Activation activation, Future future);

   /** Where the validator delivers its decision. */
   interface Future {

      /** The call may run. */
      void set();

      /** The call is refused with this fault. */
      void setException(Exception fault);
   }
}

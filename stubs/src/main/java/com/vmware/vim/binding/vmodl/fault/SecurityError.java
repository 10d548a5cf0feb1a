/*
 * Stand-in for the vmodl binding runtime: the fault for a call that the security checks refuse.
 */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class SecurityError extends RuntimeFault {

   private static final long serialVersionUID = 1L;

   public SecurityError() {
   }
}

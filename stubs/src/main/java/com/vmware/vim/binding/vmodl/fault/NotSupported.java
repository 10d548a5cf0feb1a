/*
 * Stand-in for the vmodl binding runtime: the fault for an operation that is not supported.
 */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class NotSupported extends RuntimeFault {

   private static final long serialVersionUID = 1L;

   public NotSupported() {
   }
}

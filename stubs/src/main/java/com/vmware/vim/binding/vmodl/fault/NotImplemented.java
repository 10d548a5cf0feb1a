/*
 * Stand-in for the vmodl binding runtime: the fault for a method that is not implemented.
 */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class NotImplemented extends RuntimeFault {

   private static final long serialVersionUID = 1L;

   public NotImplemented() {
   }
}

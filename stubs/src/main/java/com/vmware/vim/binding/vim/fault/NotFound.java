/*
 * Stand-in for the binding fault vim.fault.NotFound.
 */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class NotFound extends MethodFault {

   private static final long serialVersionUID = 1L;
}

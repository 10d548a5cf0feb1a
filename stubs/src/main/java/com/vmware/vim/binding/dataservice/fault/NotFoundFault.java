/*
 * Stand-in for the binding fault dataservice.fault.NotFoundFault.
 */
package com.vmware.vim.binding.dataservice.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class NotFoundFault extends MethodFault {

   private static final long serialVersionUID = 1L;
}

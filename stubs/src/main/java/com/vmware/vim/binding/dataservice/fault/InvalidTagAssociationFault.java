/*
 * Stand-in for the binding fault dataservice.fault.InvalidTagAssociationFault.
 */
package com.vmware.vim.binding.dataservice.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidTagAssociationFault extends MethodFault {

   private static final long serialVersionUID = 1L;
}

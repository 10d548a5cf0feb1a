/*
 * Stand-in for the binding fault cis.cm.fault.ComponentManagerFault.
 */
package com.vmware.vim.binding.cis.cm.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class ComponentManagerFault extends MethodFault {

   private static final long serialVersionUID = 1L;
}

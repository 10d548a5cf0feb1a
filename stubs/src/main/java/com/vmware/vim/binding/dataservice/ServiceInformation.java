/*
 * Stand-in for the binding data type dataservice.ServiceInformation.
 */
package com.vmware.vim.binding.dataservice;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ServiceInformation extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
}

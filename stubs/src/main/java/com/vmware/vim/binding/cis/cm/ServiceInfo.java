/*
 * Stand-in for the binding data type cis.cm.ServiceInfo.
 */
package com.vmware.vim.binding.cis.cm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ServiceInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
}

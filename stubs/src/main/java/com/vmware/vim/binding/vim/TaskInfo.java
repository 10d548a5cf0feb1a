/*
 * Stand-in for the binding data type vim.TaskInfo.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class TaskInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
}

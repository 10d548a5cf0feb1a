/*
 * Stand-in for the binding data type sms.storage.replication.GroupOperationResult.
 */
package com.vmware.vim.binding.sms.storage.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class GroupOperationResult extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
}

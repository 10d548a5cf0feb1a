/*
 * Stand-in for the binding data type sms.storage.replication.GroupInfo.
 */
package com.vmware.vim.binding.sms.storage.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class GroupInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
}

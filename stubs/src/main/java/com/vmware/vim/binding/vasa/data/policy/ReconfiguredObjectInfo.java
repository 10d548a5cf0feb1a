/*
 * Stand-in for the binding data type vasa.data.policy.ReconfiguredObjectInfo.
 */
package com.vmware.vim.binding.vasa.data.policy;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ReconfiguredObjectInfo extends DataObject {
}

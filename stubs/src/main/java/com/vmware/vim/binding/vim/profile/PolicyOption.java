/*
 * Stand-in for the binding data type vim.profile.PolicyOption.
 */
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.DataObject;

public interface PolicyOption extends DataObject {
}

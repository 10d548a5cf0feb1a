/*
 * Stand-in for the binding data type vim.vm.ProfileSpec.
 */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ProfileSpec extends DataObject {
}

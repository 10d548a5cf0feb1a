/*
 * Stand-in for the data class of vim.vm.ProfileSpec.
 */
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.ProfileSpec;

public class ProfileSpecImpl extends DataObjectImpl implements ProfileSpec {

   private static final long serialVersionUID = 1L;
}

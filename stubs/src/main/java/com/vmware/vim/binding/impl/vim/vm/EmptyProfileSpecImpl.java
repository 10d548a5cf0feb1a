/*
 * Stand-in for the data class of vim.vm.EmptyProfileSpec.
 */
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.vim.vm.EmptyProfileSpec;

public class EmptyProfileSpecImpl extends ProfileSpecImpl implements EmptyProfileSpec {

   private static final long serialVersionUID = 1L;
}

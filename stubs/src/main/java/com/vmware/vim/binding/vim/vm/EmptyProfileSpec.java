/*
 * Stand-in for the binding data type vim.vm.EmptyProfileSpec.
 */
package com.vmware.vim.binding.vim.vm;

public interface EmptyProfileSpec extends ProfileSpec {
}

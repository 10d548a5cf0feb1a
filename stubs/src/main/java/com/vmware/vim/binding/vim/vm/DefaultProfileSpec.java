/*
 * Stand-in for the binding data type vim.vm.DefaultProfileSpec.
 */
package com.vmware.vim.binding.vim.vm;

public interface DefaultProfileSpec extends ProfileSpec {
}

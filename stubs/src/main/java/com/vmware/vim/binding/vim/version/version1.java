/*
 * Stand-in for the binding version type vim.version.version1.
 */
package com.vmware.vim.binding.vim.version;

public class version1 {
}

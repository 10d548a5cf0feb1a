/*
 * Stand-in for the binding version type sps.version.version1.
 */
package com.vmware.vim.binding.sps.version;

public class version1 {
}

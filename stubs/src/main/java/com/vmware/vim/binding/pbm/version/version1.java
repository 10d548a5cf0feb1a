/*
 * Stand-in for the PBM binding type pbm.version.version1.
 */
package com.vmware.vim.binding.pbm.version;

public class version1 {
}

/*
 * Stand-in for the binding version type sso.version.version1.
 */
package com.vmware.vim.binding.sso.version;

public class version1 {
}

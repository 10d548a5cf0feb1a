/*
 * Stand-in for the binding version list vim.version.internal.versions.
 */
package com.vmware.vim.binding.vim.version.internal;

import com.vmware.vim.binding.vim.version.version1;

public class versions {

   public static final Class<?> VIM_VERSION_NEWEST = version1.class;
}

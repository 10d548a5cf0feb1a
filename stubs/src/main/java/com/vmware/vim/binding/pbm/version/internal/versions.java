/*
 * Stand-in for the PBM binding type pbm.version.internal.versions.
 */
package com.vmware.vim.binding.pbm.version.internal;

public final class versions {

   public static final Class<?> PBM_VERSION_STABLE =
         com.vmware.vim.binding.pbm.version.version1.class;
}

/*
 * Stand-in for the PBM binding type pbm.provider.Provider.
 */
package com.vmware.vim.binding.pbm.provider;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Provider extends ManagedObject {
}

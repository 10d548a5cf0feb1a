/*
 * Stand-in for the binding managed object vim.StoragePod.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface StoragePod extends ManagedObject {
}

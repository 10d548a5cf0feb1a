/*
 * Stand-in for the binding managed object vim.vslm.vcenter.VStorageObjectManager.
 */
package com.vmware.vim.binding.vim.vslm.vcenter;

import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface VStorageObjectManager extends ManagedObject {

   ID[] listVStorageObject(ManagedObjectReference datastore);
}

/*
 * Stand-in for the binding managed object sps.datastore.StorageCapabilityService.
 */
package com.vmware.vim.binding.sps.datastore;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface StorageCapabilityService extends ManagedObject {

   void getCapability(Future<ManagedObjectReference[]> result);

   void queryLabelCapabilityInfo(ManagedObjectReference[] capability,
         Future<StorageLabelCapability.Information[]> result);
}

/*
 * Stand-in for the PBM binding type pbm.placement.HubFinderRegistry.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface HubFinderRegistry extends ManagedObject {

   void registerPlacementHubFinder(PlacementHubFinder.Info info, Future<Void> future);

   void unregisterPlacementHubFinder(String uniqueId, Future<Void> future);
}

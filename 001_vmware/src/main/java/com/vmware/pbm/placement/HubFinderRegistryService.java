package com.vmware.pbm.placement;

import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.HubFinderRegistry;
import com.vmware.vim.binding.pbm.placement.PlacementHubFinder;

/**
 * An extension of the {@link HubFinderRegistry} interface allowing hub type-specific implementations to fetch the
 * implementing HubFinder objects based on a certain parameter
 */
public interface HubFinderRegistryService extends HubFinderRegistry {

   /**
    * Get an array of Placement Hub finders
    * when the hub type is supported by multiple hub finders.
    *
    * @param supportedHubType of the placement hub finder.
    * @return PlacementHubFinder.Info[].
    */
   PlacementHubFinder.Info[] fetchPlacementHubFinders(String supportedHubType) throws PBMFault;
}

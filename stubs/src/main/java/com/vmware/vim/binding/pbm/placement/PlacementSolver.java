/*
 * Stand-in for the PBM binding type pbm.placement.PlacementSolver.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.core.Future;

public interface PlacementSolver extends ManagedObject {

   void queryMatchingHub(PlacementHub[] hubsToSearch, ProfileId profile,
         Future<PlacementHub[]> future);

   void queryMatchingHubWithSpec(PlacementHub[] hubsToSearch,
         CapabilityBasedProfileCreateSpec createSpec, Future<PlacementHub[]> future);

   void checkCompatibility(PlacementHub[] hubsToSearch, ProfileId profile,
         Future<CompatibilityResult[]> future);

   void checkCompatibilityWithSpec(PlacementHub[] hubsToSearch,
         CapabilityBasedProfileCreateSpec createSpec, Future<CompatibilityResult[]> future);

   void checkRequirements(PlacementHub[] hubs, ServerObjectRef entity, Requirement[] reqs,
         Future<CompatibilityResult[]> future);

   /**
    * Unlike the binding's server call, this only fails the future with a MethodFault.
    */
   default void getProfileToCompatibleDatastores(PlacementHub[] datastores,
         Future<ProfileToDatastoreInfo[]> future) {
      future.setException(new MethodFault(getClass().getName()
            + " does not offer getProfileToCompatibleDatastores"));
   }
}

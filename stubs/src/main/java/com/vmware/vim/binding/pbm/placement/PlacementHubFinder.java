/*
 * Stand-in for the PBM binding type pbm.placement.PlacementHubFinder.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface PlacementHubFinder extends Provider {

   public static class Info extends ProviderInfo {

      private static final long serialVersionUID = 1L;

      public String supportedHubCategory;
      public String supportedHubType;
      public ManagedObjectReference finder;

      public Info() {
      }

      public Info(String uniqueId, String location, String description, String supportedHubCategory,
            String supportedHubType, ManagedObjectReference finder) {
         setUniqueId(uniqueId);
         setLocation(location);
         setDescription(description);
         this.supportedHubCategory = supportedHubCategory;
         this.supportedHubType = supportedHubType;
         this.finder = finder;
      }

      public String getSupportedHubCategory() {
         return supportedHubCategory;
      }

      public void setSupportedHubCategory(String supportedHubCategory) {
         this.supportedHubCategory = supportedHubCategory;
      }

      public String getSupportedHubType() {
         return supportedHubType;
      }

      public void setSupportedHubType(String supportedHubType) {
         this.supportedHubType = supportedHubType;
      }

      public ManagedObjectReference getFinder() {
         return finder;
      }

      public void setFinder(ManagedObjectReference finder) {
         this.finder = finder;
      }
   }

   void findMatchingHub(PlacementHub[] hubsToSearch, ProfileId profile,
         Future<CompatibilityResult[]> future);

   void findMatchingHubWithSpec(PlacementHub[] hubsToSearch,
         CapabilityBasedProfileCreateSpec createSpec, Future<CompatibilityResult[]> future);
}

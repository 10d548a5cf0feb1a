/*
 * Stand-in for the PBM binding type pbm.profile.ProfileManager.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ProfileManager extends ManagedObject {

   void fetchResourceType(Future<ResourceType[]> f);

   void fetchVendorInfo(ResourceType resourceType,
         Future<CapabilityObjectSchema.VendorResourceTypeInfo[]> f);

   void fetchCapabilityMetadata(ResourceType resourceType, String vendorUuid,
         Future<CapabilityObjectMetadataPerCategory[]> f);

   void queryProfile(ResourceType resourceType, String profileCategory, Future<ProfileId[]> f);

   void retrieveContent(ProfileId[] profileIds, Future<Profile[]> result);

   void queryAssociatedProfiles(ServerObjectRef[] entities, Future<QueryProfileResult[]> f);

   void queryAssociatedProfile(ServerObjectRef entity, Future<ProfileId[]> f);

   void retrieveContentAsStringBySpec(CapabilityBasedProfileCreateSpec createSpec, PlacementHub hub,
         Future<String> future);
}

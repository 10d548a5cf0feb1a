/*
 * Stand-in for the PBM binding type pbm.profile.provider.ProfileProvider.
 */
package com.vmware.vim.binding.pbm.profile.provider;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementHubInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

public interface ProfileProvider extends Provider {

   void fetchProfile(ResourceType resourceType, String profileCategory, Future<ProfileId[]> result)
         throws InvalidArgument;

   void fetchContent(ProfileId[] profileIds, Future<Profile[]> result) throws InvalidArgument;

   void fetchContentAsString(ProfileId profileId, PlacementHub hub, ReplicationSpec replicationSpec,
         Future<String> future);

   void fetchContentAsStringBySpec(CapabilityBasedProfileCreateSpec profileSpec, PlacementHub hub,
         Future<String> future);

   void fetchContentForHub(ProfileId profileId, PlacementHub hub, Future<Profile> future);

   void fetchDefaultProfile(ServerObjectRef entity, String[] vvolType, Future<ProfileId[]> result);

   void querySpaceStatsForStorageContainer(ServerObjectRef entity, ProfileId[] capabilityProfileId,
         Future<DatastoreSpaceStatistics[]> result);

   void queryAtomFeedQsProviderIds(Future<String[]> future);

   void validateDefaultPolicyForHubs(CapabilityBasedProfile profile, PlacementHub[] hubs,
         Future<Void> f);

   void searchApplicableDefaultProfile(Profile[] profiles, PlacementHubInfo[] hubInfo,
         Future<Profile[]> f);
}

/*
 * Stand-in for the PBM binding type pbm.profile.ProfileManager.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.provider.DatastoreSpaceStatistics;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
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

   void create(CapabilityBasedProfileCreateSpec createSpec, Future<ProfileId> f);

   void update(ProfileId profileId, CapabilityBasedProfileUpdateSpec updateSpec, Future<Void> f);

   void delete(ProfileId[] profileIds, Future<ProfileOperationOutcome[]> f);

   void queryDefaultCapabilityValues(ServerObjectRef entity, String[] vvolType,
         Future<ProfileId[]> result);

   void querySpaceStatsForStorageContainer(ServerObjectRef datastore,
         ProfileId[] capabilityProfileId, Future<DatastoreSpaceStatistics[]> result);

   void queryAssociatedEntity(ProfileId profile, String entityType, Future<ServerObjectRef[]> f);

   void associate(ServerObjectRef entity, ProfileId profileId, ReplicationSpec spec,
         Future<Void> f);

   void dissociate(ServerObjectRef entity, ProfileId profile, Future<Void> f);

   void reconfigVmAssociations(ChangeAssociationOp[] ops, UserAuth userAuth, Future<Void> f);

   void reconfigVmAssociationsForUpgrade(ChangeAssociationOp[] ops, Future<Void> f);

   void retrieveContentAsString(ProfileId profileId, PlacementHub hub,
         ReplicationSpec replicationSpec, Future<String> future);

   void retrieveContentForHub(ProfileId profileId, PlacementHub hub,
         Future<Profile> future);

   void applyAssociated(ServerObjectRef[] entities, Boolean applyOnChildren,
         Future<ReconfigOutcome[]> future);

   void applyProfile(ProfileId[] profiles, Future<ApplyProfileOutcome[]> future);

   void queryDefaultRequirementProfile(PlacementHub hub, Future<ProfileId> f);

   void resetDefaultRequirementProfile(ProfileId profileId, Future<Void> future);

   void configureErrorMode(boolean enable, String methodToFail, String fault, Future<Void> f);

   void findApplicableDefaultProfile(PlacementHub[] datastores,
         Future<com.vmware.vim.binding.pbm.profile.Profile[]> future);

   void queryDefaultRequirementProfiles(PlacementHub datastores[], Future<DefaultProfileInfo[]> f);

   void assignDefaultRequirementProfile(ProfileId profileId, PlacementHub[] hubs, Future<Void> f);

   void resetVSanDefaultProfile(Future<Void> f);

   void queryIOFiltersFromProfileId(ProfileId[] profileIds, Future<ProfileToIofilterMap[]> f);

   void queryIOFilterInfo(String[] vibIds, Future<IofilterInfo[]> f);

   void queryAssociatedEntities(ProfileId[] profileIds, Future<QueryProfileResult[]> f);

   void queryParentStoragePolicies(ProfileId[] profileIds,
         Future<DataServiceToPoliciesMap[]> future);

   void fetchCapabilitySchema(String vendorUuid, String[] lineOfServices,
         Future<CapabilityObjectSchema[]> future);

   void queryPolicySummary(ProfileId[] profileIds, Future<PolicySummaryResult[]> future);

   void queryVasaPolicies(ServerObjectRef[] entities, Future<QueryVasaPolicyResult[]> future);

   void preProvisionProcess(VmAssociations vmAssociations, Future<VmAssociations> future);

   void queryPmemPolicyInfo(ProfileId[] profileIds, Future<PmemPolicyInfo[]> future);
}

package com.vmware.pbm.persistence;

import com.vmware.pbm.persist.model.DatastoreComputeComplianceData;
import com.vmware.pbm.persist.model.DefaultProfileForHub;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.pbm.persist.model.FcdProfileAssociation;
import com.vmware.pbm.persist.model.PolicyComponentsCreationData;
import com.vmware.pbm.persist.model.UpgradeData;
import com.vmware.pbm.persist.model.VpCapabilityObjectMetadataInfo;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.storage.common.kv.PaginatedIterator;
import com.vmware.vim.storage.common.kv.PaginatedResult;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Facade over the key-value providers for every persisted PBM type. Reads return VersionedObjects
 * so that the version travels with the value into later update and delete calls.
 */
public interface PersistenceManager extends AssociationPersistenceManager {

   /**
    * Insert CapabilityBasedProfile object to datastore.
    *
    * @param object
    *           - expects an instance of CapabilityBasedProfile
    * @return - returns VersionedObject
    */
   VersionedObject<CapabilityBasedProfile> insert(CapabilityBasedProfile object);

   /**
    * Inserts several profiles in one call and returns their versioned wrappers.
    */
   List<VersionedObject<CapabilityBasedProfile>> batchInsertProfiles(
      List<CapabilityBasedProfile> profiles);

   /**
    * This API is used to do a batch insert of:
    * 1. Profiles
    * 2. Policy Components
    *
    * For a given set of profiles, associated PolicyComponents in every profile is inserted.
    *
    * @param profiles
    *    Profiles whose PolicyComponents are to be inserted.
    *
    * @param policyCreationData
    *    Data to be filled in PolicyCreationData Object.
    *
    * @return
    *    A list of all VersionedObject successfully inserted.
    */
   List<VersionedObject<? extends Serializable>> batchInsert(
      List<CapabilityBasedProfile> profiles,
      PolicyComponentsCreationData policyCreationData);

   /**
    * Inserts datastorecompute profile compliance object to the Kv
    *
    * @param object - expects an instance of DatastoreComputeComplianceData
    * @return - returns VersionedObject
    */
   VersionedObject<DatastoreComputeComplianceData> insert(DatastoreComputeComplianceData object);

   /**
    * Inserts upgrade data object to the Kv
    *
    * @param object - expects an instance of UpgradeData
    * @return - returns VersionedObject
    */
   VersionedObject<UpgradeData> insert(UpgradeData object);

   /**
    * Insert RollupComplianceResult object to the Kv
    *
    * @param object - expects an instance of RollupComplianceResult
    * @return - returns VersionedObject
    */
   VersionedObject<RollupComplianceResult> insert(RollupComplianceResult object);

   /**
    * Inserts EntityAssociationData object to the Kv
    *
    * @param object - expects an instance of EntityAssociationData
    * @return - returns VersionedObject
    */
   VersionedObject<EntityAssociationData> insert(EntityAssociationData object);

   /**
    * Inserts a list of the DefaultProfileForHub objects to the Kv
    *
    * @param object - list of DefaultProfileForHub objects to persist
    *
    * @return list of new versioned objects with new object ids.
    */
   List<VersionedObject<DefaultProfileForHub>> insert(List<DefaultProfileForHub> object);

   /**
    * Insert VpCapabilityObjectMetadataInfo object in datastore.
    * @param object - expects an instance of VpCapabilityObjectMetadataInfo
    * @return - returns VersionedObject
    */
   VersionedObject<VpCapabilityObjectMetadataInfo> insert(VpCapabilityObjectMetadataInfo object);

   /**
    *
    * @param object - expects an instance of VersionedObject
    * @return
    */
   VersionedObject<? extends Serializable> update(VersionedObject<? extends Serializable> object);

   /**
    * Deletes object from datastore.
    * @param object - expects an instance of VersionedObject
    */
   void delete(VersionedObject<? extends Serializable> object);

   /**
    *
    * @param object - expects an instance of VersionedObject
    * @return
    */
   List<VersionedObject<? extends Serializable>> update(
         List<VersionedObject<? extends Serializable>> object);

   /**
    * Deletes objects from Kv
    * @param object - list of VersionedObjects objects to delete
    */
   void delete(List<VersionedObject<? extends Serializable>> object);

   /**
    * Get Capability Profile.
    * @param profileId - profileId
    * @return VersionedObject
    */
   VersionedObject<CapabilityBasedProfile> getCapabilityBasedProfile(ProfileId profileId);

   /**
    * Get all Capability Profiles
    * @return
    */
   List<VersionedObject<CapabilityBasedProfile>> getAllCapabilityBasedProfiles();

   /**
    * Gets all profiles in datastores with resourceType as specified. If profileCategory is
    * specified then only those profiles which are associated to that category and having
    * specified resourceType will be returned, else all the profiles indicated by the resourceType
    * will be returned.
    *
    * @param resourceType
    *    - Whether to return Storage Profiles, Datastore Profiles, etc
    * @param profileCategory
    *    - Whether to retrieve EVENT Profiles, Fault Tolerance Profiles, etc
    *
    * @return List of VersionedObjects containing the CapabilityBasedProfile object
    */
   List<VersionedObject<CapabilityBasedProfile>> getProfileByResourceTypeProfileCategory(
         ResourceType resourceType, String profileCategory);

   /**
    * Gets the profile having the specified profileName.
    *
    * @param profileName
    *    - profile name of the CapabilityBasedProfile object
    *
    * @return VersionedObject containing the CapabilityBasedProfile object
    */
   VersionedObject<CapabilityBasedProfile> getProfileByProfileName(String profileName);

   /**
    * Get DatastoreCompute PlacementCompliance profile for every datastore object in Kv.
    * @return
    */
   List<VersionedObject<DatastoreComputeComplianceData>> getAllDatastoreComputeCompliance();

   /**
    * Get DatastoreCompute PlacementCompliance result for given placementProfileId.
    * @param placementProfileId
    * @return
    */
   VersionedObject<DatastoreComputeComplianceData> getDatastoreComputeCompliance(
         String placementProfileId);

   /**
    * Gets UpgradeData.
    * @return
    */
   VersionedObject<UpgradeData> getKVUpgradeData();

   /**
    * Gets PolicyComponentsCreationData.
    * @return
    */
   VersionedObject<PolicyComponentsCreationData> getPolicyComponentsCreationData();

   /**
    * Gets the ComplianceResult for the particular policy. Profile Id of the CBP is used
    * to indicate the policy.
    *
    * @param profileId
    *
    * @return
    */
   List<ComplianceResult> getComplianceResultsByProfileId(String profileId);

   /**
    * Inserts compliance results, each under its entity key. Results whose key is already stored
    * are skipped.
    */
   void insertComplianceResults(Collection<ComplianceResult> complianceResults);

   /**
    * Updates stored compliance results, each under its entity key. Results that are not stored
    * are skipped.
    */
   void updateComplianceResults(Collection<ComplianceResult> complianceResults);

   /**
    * Deletes the compliance results stored under the given entity keys; keys not stored are
    * skipped.
    */
   void deleteComplianceResults(Collection<String> entityKeys);

   /**
    * @return the compliance result stored under the entity key, or null
    */
   VersionedObject<ComplianceResult> getComplianceResult(String entityKey);

   /**
    * @return the compliance results stored under the given entity keys; keys not stored are left
    *         out
    */
   Collection<ComplianceResult> getComplianceResults(Collection<String> entityKeys);

   /**
    * @return the entity keys of all stored compliance results
    */
   List<String> getAllComplianceResultsKeys();

   /**
    * @return all stored compliance results, read from the store page by page
    */
   List<ComplianceResult> getAllComplianceResultsByPagination();

   /**
    * @return an iterator over the pages of all stored compliance results
    */
   PaginatedIterator<ComplianceResult> getAllComplianceResultIterator();

   /**
    * Get list of rollupcompliance result objects from kv.
    * This is a costly operation because all the objects from the endpoints are returned.
    * @return A list of @RollupComplianceResult
    * @deprecated - use the paginated getAllRollupComplianceResult(long).
    */
   @Deprecated
   List<VersionedObject<RollupComplianceResult>> getAllRollupComplianceResult();

   /**
    * Get list of rollupcompliance result objects from kv.
    *
    * @param maxCount - maximum results to be returned.
    * @return paginated RollupComplianceResult objects
    */
   PaginatedResult<RollupComplianceResult> getAllRollupComplianceResult(long maxCount);

   /**
    * Gets RollupComplianceResult.
    * @param entity
    * @return
    */
   VersionedObject<RollupComplianceResult> getRollupComplianceResult(ServerObjectRef entity);

   /**
    * Gets RollupComplianceResult for the set of provided entities
    * @param entityReferences - input entities
    * @return - map of RollupComplianceResult for all the entities in the input list.
    */
   Map<String, VersionedObject<RollupComplianceResult>> getRollupComplianceResults(
         List<ServerObjectRef> entityReferences);

   /**
    * Gets a list of all EntityAssociationData objects.
    * @return
    */
   List<VersionedObject<EntityAssociationData>> getAllEntityAssociationData();

   /**
    * Updates stored EntityAssociationData objects in one batch put. Objects that are not stored
    * are skipped.
    */
   void batchUpdateEntityAssociationData(Collection<EntityAssociationData> associations);

   /**
    * Gets Association data.
    * @param entity
    * @return
    */
   VersionedObject<EntityAssociationData> getAssociationData(ServerObjectRef entity);

   /**
    * Returns the EntityAssociationData objects for the specified profile Id.
    * If entityType is not null then only those  entity association data objects will be returned
    * for the specified entity type. Else if entityType is null then all the EntityAssociationData
    * objects referring the profile will be returned
    * @param profileId
    * @param entityType
    * @return
    */
   List<VersionedObject<EntityAssociationData>> getAssociationData(ProfileId profileId,
         String entityType);

   /**
    * Gets the EntityAssociationData objects of a virtual machine and its disks.
    * @param vm
    * @return
    */
   List<VersionedObject<EntityAssociationData>> getAssociationDataForDisks(ServerObjectRef vm);

   /**
    * Gets Default Profile from the kv store for the given placement hub.
    *
    * @param object
    * @return
    */
   VersionedObject<DefaultProfileForHub> getDefaultProfileForHub(PlacementHub object);

   /**
    * Gets list of places hubs objects to which the profile is currently assigned
    *
    * @param pid
    * @return
    */
   List<VersionedObject<DefaultProfileForHub>> getAssigned(ProfileId pid);


   /**
    * Get the VpCapabilityMetadataInfo objects containing the vStorageInfo metadata
    * for the capabilities provider by a given datasource
    * @param resourceType The resource type of the required capabilities
    * @param datasourceId The datasource id of the datasource providing the capabilities
    * @return
    */
   List<VersionedObject<VpCapabilityObjectMetadataInfo>> getVpCapabilityObjectMetadataInfo(
         String resourceType, String datasourceId);


   /**
    * Returns every stored VpCapabilityObjectMetadataInfo, without filtering by resource type or
    * datasource.
    */
   List<VersionedObject<VpCapabilityObjectMetadataInfo>> getAllVpCapabilityObjectMetadataInfo();

   /**
    * Persisting Fcd Profile Associations in batch.
    * @param fcdProfileAssociations
    * @return List of VersionedObject<FcdProfileAssociation> that have been persisted
    */
   List<VersionedObject<? extends Serializable>> insertFcdProfileAssociations(
       List<FcdProfileAssociation> fcdProfileAssociations);

   /**
    * Get all the Fcd Profile Associations from persistence layer in Kv.
    * @return List<VersionedObject<FcdProfileAssociation>>
    */
   List<VersionedObject<FcdProfileAssociation>> getAllFcdProfileAssociations();

   /**
    * Get the Fcd Profile Association from persistence layer for a given fcdId
    * @param fcdId
    * @return
    */
   VersionedObject<FcdProfileAssociation> getFcdProfileAssociation(UUID fcdId);

   /**
    * Inserts FcdInfo objects, each under its FCD id. Objects whose id is already stored are
    * skipped.
    */
   void insertFcdInfo(Collection<FcdInfo> fcdInfos);

   /**
    * Updates stored FcdInfo objects. Objects that are not stored are skipped.
    */
   void updateFcdInfo(Collection<FcdInfo> fcdInfos);

   /**
    * @return the FcdInfo objects stored under the given FCD ids; ids not stored are left out
    */
   Collection<FcdInfo> getFcdInfo(Collection<String> fcdIds);

   /**
    * @return all stored FcdInfo objects
    */
   Collection<FcdInfo> getAllFcdInfo();

   /**
    * Deletes the FcdInfo objects stored under the given FCD ids; ids not stored are skipped.
    */
   void deleteFcdInfo(Collection<String> fcdIds);
}

package com.vmware.pbm.persistence.impl;

import com.vmware.pbm.persist.model.DatastoreComputeComplianceData;
import com.vmware.pbm.persist.model.DefaultProfileForHub;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.pbm.persist.model.FcdProfileAssociation;
import com.vmware.pbm.persist.model.PolicyComponentsCreationData;
import com.vmware.pbm.persist.model.UpgradeData;
import com.vmware.pbm.persist.model.VpCapabilityObjectMetadataInfo;
import com.vmware.pbm.persist.provider.AssociationProvider;
import com.vmware.pbm.persist.provider.CapabilityBasedProfileProvider;
import com.vmware.pbm.persist.provider.RollupComplianceResultProvider;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.persistence.exception.PersistenceOperationException;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.storage.common.kv.KvClientManager;
import com.vmware.vim.storage.common.kv.KvProvider;
import com.vmware.vim.storage.common.kv.PaginatedIterator;
import com.vmware.vim.storage.common.kv.PaginatedResult;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The persistence manager implementation backed by KV store providers.
 * The class has two constructors: one takes and validates all providers,
 * the other only the profile, compliance and association providers and
 * the KV client manager.
 * Any failure of the underlying store is rethrown as
 * PersistenceOperationException.
 */
public class KvStorePersistenceManagerImpl implements PersistenceManager {
    private static final Logger _logger = LoggerFactory.getLogger(
            KvStorePersistenceManagerImpl.class);

    /**
     * This is the fixed key of the single UpgradeData record. Every insert of UpgradeData writes
     * to this key, and getKVUpgradeData reads from it.
     */
    private static final String KV_UPGRADE_DATA_ID = "KVUpgradeRequired";

    /**
     * This is the fixed key of the single PolicyComponentsCreationData record. Insert and get must
     * use the same value, or earlier data can no longer be found.
     */
    private static final String KV_POLICY_COMPONENTS_CREATION_ID = "KVPolicyComponentsCreated";

    public static final int DEFAULT_DELETE_BATCH_SIZE = 50;

    private CapabilityBasedProfileProvider _cbpProvider = null;

    private KvProvider _dccProvider = null;

    private RollupComplianceResultProvider _rollupComplianceResultProvider = null;

    private AssociationProvider _associationProvider = null;

    private KvProvider _upgradeProvider = null;

    private KvProvider _defaultProfileForHubProvider = null;

    private KvProvider _vpCapabilityObjectMetadataInfoProvider = null;

    private KvProvider _fcdProfileAssociationProvider = null;

    private KvProvider _policyComponentsProvider = null;

    private KvProvider _complianceResultProvider = null;

    private KvProvider _fcdInfoProvider = null;

    private KvClientManager _kvClientManager = null;

    public KvStorePersistenceManagerImpl(
            CapabilityBasedProfileProvider cbpProvider,
            KvProvider dccProvider,
            RollupComplianceResultProvider rollupComplianceResultProvider,
            AssociationProvider associationProvider,
            KvProvider upgradeProvider,
            KvProvider defaultProfileForHubProvider,
            KvProvider vpCapabilityObjectMetadataInfoProvider,
            KvProvider fcdProfileAssociationProvider,
            KvClientManager kvClientManager,
            KvProvider policyComponentsProvider,
            KvProvider complianceResultProvider,
            KvProvider fcdInfoProvider) {
        // All arguments are checked before any field is set, so a rejected call leaves no partly
        // built object.
        validate(cbpProvider, dccProvider, rollupComplianceResultProvider,
                associationProvider, upgradeProvider, defaultProfileForHubProvider,
                vpCapabilityObjectMetadataInfoProvider, fcdProfileAssociationProvider,
                kvClientManager, policyComponentsProvider, complianceResultProvider,
                fcdInfoProvider);
        _cbpProvider = cbpProvider;
        _dccProvider = dccProvider;
        _rollupComplianceResultProvider = rollupComplianceResultProvider;
        _associationProvider = associationProvider;
        _upgradeProvider = upgradeProvider;
        _defaultProfileForHubProvider = defaultProfileForHubProvider;
        _vpCapabilityObjectMetadataInfoProvider = vpCapabilityObjectMetadataInfoProvider;
        _fcdProfileAssociationProvider = fcdProfileAssociationProvider;
        _kvClientManager = kvClientManager;
        _policyComponentsProvider = policyComponentsProvider;
        _complianceResultProvider = complianceResultProvider;
        _fcdInfoProvider = fcdInfoProvider;
    }

    /**
     * This constructor leaves the upgrade, default-profile-for-hub, VP capability metadata, FCD
     * association, policy components, compliance result and FCD info providers null. Only the
     * methods on the five providers given here have a provider to call.
     */
    public KvStorePersistenceManagerImpl(
            CapabilityBasedProfileProvider cbpProvider,
            KvProvider dccProvider,
            RollupComplianceResultProvider rollupComplianceResultProvider,
            AssociationProvider associationProvider,
            KvClientManager kvClientManager) {
        validate(cbpProvider, dccProvider, rollupComplianceResultProvider,
                associationProvider, kvClientManager);
        _cbpProvider = cbpProvider;
        _dccProvider = dccProvider;
        _rollupComplianceResultProvider = rollupComplianceResultProvider;
        _associationProvider = associationProvider;
        _kvClientManager = kvClientManager;
    }

    /**
     * This throws IllegalArgumentException on the first null argument, in parameter order.
     */
    private void validate(
            CapabilityBasedProfileProvider cbpProvider,
            KvProvider dccProvider,
            RollupComplianceResultProvider rollupComplianceResultProvider,
            AssociationProvider associationProvider,
            KvClientManager kvClientManager) {
        if (cbpProvider == null) {
            throw new IllegalArgumentException("cbpProvider is null");
        }
        if (dccProvider == null) {
            throw new IllegalArgumentException("dccProvider is null");
        }
        if (rollupComplianceResultProvider == null) {
            throw new IllegalArgumentException("rollupComplianceResultProvider is null");
        }
        if (associationProvider == null) {
            throw new IllegalArgumentException("associationProvider is null");
        }
        if (kvClientManager == null) {
            throw new IllegalArgumentException("kvClientManager is null");
        }
    }

    private void validate(
            CapabilityBasedProfileProvider cbpProvider,
            KvProvider dccProvider,
            RollupComplianceResultProvider rollupComplianceResultProvider,
            AssociationProvider associationProvider,
            KvProvider upgradeProvider,
            KvProvider defaultProfileForHubProvider,
            KvProvider vpCapabilityObjectMetadataInfoProvider,
            KvProvider fcdProfileAssociationProvider,
            KvClientManager kvClientManager,
            KvProvider policyComponentsProvider,
            KvProvider complianceResultProvider,
            KvProvider fcdInfoProvider) {
        // The shared five-argument check runs first, so a missing core provider is reported before
        // any of the extra ones.
        validate(cbpProvider, dccProvider, rollupComplianceResultProvider,
                associationProvider, kvClientManager);
        if (upgradeProvider == null) {
            throw new IllegalArgumentException("upgradeProvider is null");
        }
        if (defaultProfileForHubProvider == null) {
            throw new IllegalArgumentException("defaultProfileForHubProvider is null");
        }
        if (vpCapabilityObjectMetadataInfoProvider == null) {
            throw new IllegalArgumentException("vpCapabilityObjectMetadataInfoProvider is null");
        }
        if (fcdProfileAssociationProvider == null) {
            throw new IllegalArgumentException("fcdProfileAssociationProvider is null");
        }
        if (policyComponentsProvider == null) {
            throw new IllegalArgumentException("policyComponentsProvider is null");
        }
        if (complianceResultProvider == null) {
            throw new IllegalArgumentException("complianceResultProvider is null");
        }
        if (fcdInfoProvider == null) {
            throw new IllegalArgumentException("fcdInfoProvider is null");
        }
    }

    /**
     * Profiles are stored under the unique ID of their ProfileId, so getCapabilityBasedProfile can
     * look one up with profileId.getUniqueId() alone.
     */
    private String getKey(CapabilityBasedProfile profile) {
        return profile.getProfileId().getUniqueId();
    }

    private String getKey(DatastoreComputeComplianceData dccData) {
        // DCC data is keyed by the datastore's managed object ID, which
        // getDatastoreComputeCompliance takes as datastoreId.
        return dccData.getDatastoreMoId();
    }

    private String getKey(RollupComplianceResult rollupComplianceResult) {
        // Rollup results are written under the entity key of the result itself. On reads, the key
        // comes from getVmIdOfEntity, so the two must produce the same key for a VM.
        return rollupComplianceResult.getEntity().getKey();
    }

    private String getKey(DefaultProfileForHub defaultProfileForHub) {
        // Entries are keyed by hub ID, matching the key used by getDefaultProfileForHub.
        return defaultProfileForHub.getHub().getHubId();
    }

    private String getKey(VpCapabilityObjectMetadataInfo vpCapabilityObjectMetadataInfo) {
        // The VP ID and schema ID are joined with "#", so vpId "vp1" and schemaId "s1" give the
        // key "vp1#s1". getVpCapabilityObjectMetadataInfo relies on this layout for its prefix
        // lookups.
        return vpCapabilityObjectMetadataInfo.getVpId() + "#" + vpCapabilityObjectMetadataInfo.getSchemaId();
    }

    /**
     * Insert a CapabilityBasedProfile into the store.
     * @param profile data to be inserted.
     * @return VersionedObject<CapabilityBasedProfile> returned by the provider.
     */
    @Override
    public VersionedObject<CapabilityBasedProfile> insert(CapabilityBasedProfile profile) {
        try {
            return _cbpProvider.insert(
                    new VersionedObject<CapabilityBasedProfile>(
                            getKey(profile),
                            profile,
                            _cbpProvider));
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            // The original exception is kept as the cause, and its message is reused as the
            // message of the new exception.
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Insert a list of CapabilityBasedProfiles into the store.
     * Uses the defined batchPut operation in KV.
     * @param profiles the profiles to be inserted
     * @return multi-set of inserted objects
     */
    @Override
    public List<VersionedObject<CapabilityBasedProfile>> batchInsertProfiles(List<CapabilityBasedProfile> profiles) {
        List<VersionedObject<? extends Serializable>> objectList = new ArrayList<VersionedObject<? extends Serializable>>();
        // This loop runs outside any try block, so a null list or a profile without an ID fails
        // here with an unwrapped exception rather than PersistenceOperationException.
        for (CapabilityBasedProfile profile : profiles) {
            VersionedObject<CapabilityBasedProfile> object =
                    new VersionedObject<CapabilityBasedProfile>(
                            getKey(profile), profile, _cbpProvider);
            objectList.add(object);
        }
        // Store failures are already wrapped as PersistenceOperationException inside batchInsert.
        List<VersionedObject<? extends Serializable>> insertedObjectList =
                batchInsert(objectList);
        List<VersionedObject<CapabilityBasedProfile>> retList =
                new ArrayList<VersionedObject<CapabilityBasedProfile>>(
                        insertedObjectList.size());
        for (VersionedObject<? extends Serializable> object : insertedObjectList) {
            // The cast is unchecked. It relies on batchPut returning the same kind of objects this
            // method built, all of them holding CapabilityBasedProfile values.
            retList.add((VersionedObject<CapabilityBasedProfile>) object);
        }
        return retList;
    }

    @Override
    public List<VersionedObject<? extends Serializable>> batchInsert(
            List<CapabilityBasedProfile> profiles,
            PolicyComponentsCreationData policyComponentsCreationData) {
        try {
            List<VersionedObject<? extends Serializable>> objectList =
                    new ArrayList<VersionedObject<? extends Serializable>>();
            for (CapabilityBasedProfile profile : profiles) {
                VersionedObject<CapabilityBasedProfile> object =
                        new VersionedObject<CapabilityBasedProfile>(
                                getKey(profile), profile, _cbpProvider);
                objectList.add(object);
            }

            // The policy components record is added to the same batch put as the profiles. It
            // always uses the one fixed key, so each call replaces the single stored record
            // instead of adding a new one.
            objectList.add(
                    new VersionedObject<PolicyComponentsCreationData>(
                            KV_POLICY_COMPONENTS_CREATION_ID,
                            policyComponentsCreationData,
                            _policyComponentsProvider));
            return batchInsert(objectList);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Insert a DatastoreComputeComplianceData into the store.
     * @param dccData data to be inserted.
     * @return VersionedObject<DatastoreComputeComplianceData> returned by the provider.
     */
    @Override
    public VersionedObject<DatastoreComputeComplianceData> insert(
            DatastoreComputeComplianceData dccData) {
        try {
            return _dccProvider.insert(
                    new VersionedObject<DatastoreComputeComplianceData>(
                            getKey(dccData),
                            dccData,
                            _dccProvider));
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Insert a UpgradeData into the store.
     * @param upgradeData data to be inserted.
     * @return VersionedObject<UpgradeData> returned by the provider.
     */
    @Override
    public VersionedObject<UpgradeData> insert(UpgradeData upgradeData) {
        try {
            return _upgradeProvider.insert(
                    new VersionedObject<UpgradeData>(
                            KV_UPGRADE_DATA_ID,
                            upgradeData,
                            _upgradeProvider));
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Insert a RollupComplianceResult into the store.
     * @param rollupComplianceResult data to be inserted.
     * @return VersionedObject<RollupComplianceResult> returned by the provider.
     */
    @Override
    public VersionedObject<RollupComplianceResult> insert(
            RollupComplianceResult rollupComplianceResult) {
        try {
            VersionedObject<RollupComplianceResult> rollupComplianceResultObject =
                    new VersionedObject<RollupComplianceResult>(
                            getKey(rollupComplianceResult),
                            rollupComplianceResult,
                            _rollupComplianceResultProvider);

            return _rollupComplianceResultProvider.insert(rollupComplianceResultObject);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Insert an EntityAssociationData into the store.
     * @param eaData data to be inserted.
     * @return VersionedObject<EntityAssociationData> returned by the provider.
     */
    @Override
    public VersionedObject<EntityAssociationData> insert(EntityAssociationData eaData) {
        try {
            return _associationProvider.insert(
                    new VersionedObject<EntityAssociationData>(
                            eaData.getEntity().getKey(),
                            eaData,
                            _associationProvider));
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Insert a list of DefaultProfileForHub objects into the store.
     * Uses the defined batchPut operation in KV.
     *
     * @param defaultProfileForHubList
     *    a list of DefaultProfileForHub objects to be inserted
     *
     * @return
     *    a list of inserted objects
     */
    @Override
    public List<VersionedObject<DefaultProfileForHub>> insert(
            List<DefaultProfileForHub> defaultProfileForHubList) {
        // A null list is rejected up front. An empty list is still passed to batchPut.
        if (null == defaultProfileForHubList) {
            throw new IllegalArgumentException("defaultProfileForHubList cannot be null");
        }

        List<VersionedObject<? extends Serializable>> objectList =
                new ArrayList<VersionedObject<? extends Serializable>>();
        for (DefaultProfileForHub defaulProfileForHub : defaultProfileForHubList) {
            VersionedObject<DefaultProfileForHub> object = new VersionedObject<DefaultProfileForHub>(
                    getKey(defaulProfileForHub), defaulProfileForHub, _defaultProfileForHubProvider);
            objectList.add(object);
        }
        List<VersionedObject<? extends Serializable>> insertedObjectList = batchInsert(objectList);
        List<VersionedObject<DefaultProfileForHub>> retList = new ArrayList<VersionedObject<DefaultProfileForHub>>(
                insertedObjectList.size());
        for (VersionedObject<? extends Serializable> object : insertedObjectList) {
            // The cast is unchecked. It assumes every returned object holds a
            // DefaultProfileForHub, as every object sent did.
            retList.add(
                    (VersionedObject<DefaultProfileForHub>)object);
        }
        return retList;
    }

    /**
     * This is the one place that turns a list of versioned objects into a single batch put.
     * Callers may mix objects from different providers in the list.
     */
    private List<VersionedObject<? extends Serializable>> batchInsert(
            List<VersionedObject<? extends Serializable>> objectList) {
        try {
            // Each object carries its own provider, so one batch put can write records of several
            // kinds.
            return _kvClientManager.batchPut(objectList);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Inserts a VpCapabilityObjectMetadataInfo into the store.
     *
     * @param vpCapabilityObjectMetadataInfo
     *    a data to be inserted
     *
     * @return
     *    inserted VpCapabilityObjectMetadataInfo
     */
    @Override
    public VersionedObject<VpCapabilityObjectMetadataInfo> insert(
            VpCapabilityObjectMetadataInfo vpCapabilityObjectMetadataInfo) {
        try {
            return _vpCapabilityObjectMetadataInfoProvider.insert(
                    new VersionedObject<VpCapabilityObjectMetadataInfo>(
                            getKey(vpCapabilityObjectMetadataInfo),
                            vpCapabilityObjectMetadataInfo,
                            _vpCapabilityObjectMetadataInfoProvider));
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Updates a VersionedObject into the store.
     * @param object to be updated.
     * @return VersionedObject, with the new version.
     */
    @Override
    public VersionedObject<? extends Serializable> update(
            VersionedObject<? extends Serializable> object) {
        try {
            // The write is dispatched to the provider stored in the object itself, not to a field
            // of this class. This means any kind of stored object can be updated through this one
            // method.
            return object.getProvider().update(object);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Deletes a VersionedObject from the store.
     * @param object to be deleted.
     */
    @Override
    public void delete(VersionedObject<? extends Serializable> object) {
        try {
            // As with update, the object's own provider decides which store the delete goes to.
            object.getProvider().delete(object);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Updates a list of objects in the store.
     * @param objectList objects to be written.
     * @return the objects as written by the batch put.
     */
    @Override
    public List<VersionedObject<? extends Serializable>> update(
            List<VersionedObject<? extends Serializable>> objectList) {
        try {
            // This is a batch put of caller-built objects, so the objects in the list may belong
            // to different providers.
            return _kvClientManager.batchPut(objectList);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Deletes a list of objects from the store.
     * @param objectList to be deleted.
     */
    @Override
    public void delete(List<VersionedObject<? extends Serializable>> objectList) {
        try {
            // One batch delete handles all objects, whatever provider each one belongs to.
            _kvClientManager.batchDelete(objectList);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get a CapabilityBasedProfile from the store based on the profileId.
     * @param profileId Id of profile to be found.
     * @return VersionedObject<CapabilityBasedProfile> returned by the provider.
     */
    @Override
    public VersionedObject<CapabilityBasedProfile> getCapabilityBasedProfile(
            ProfileId profileId) {
        try {
            return _cbpProvider.get(profileId.getUniqueId());
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get all CapabilityBasedProfiles from the store.
     * @return a list of VersionedObjects, each VersionedObject contains a CapabilityBasedProfile.
     */
    @Override
    public List<VersionedObject<CapabilityBasedProfile>> getAllCapabilityBasedProfiles() {
        try {
            return _cbpProvider.getAll();
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get the CapabilityBasedProfiles matching the resource type and profile category.
     * @return a list of VersionedObjects, each VersionedObject contains a CapabilityBasedProfile.
     */
    @Override
    public List<VersionedObject<CapabilityBasedProfile>> getProfileByResourceTypeProfileCategory(
            ResourceType resourceType, String profileCategory) {
        try {
            return _cbpProvider.getProfileByResourceTypeProfileCategory(resourceType, profileCategory);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get a CapabilityBasedProfile from the store based on the profileName.
     * @param name name of the profile to be found.
     * @return VersionedObject<CapabilityBasedProfile> returned by the provider.
     */
    @Override
    public VersionedObject<CapabilityBasedProfile> getProfileByProfileName(String name) {
        try {
            return _cbpProvider.getProfileByProfileName(name);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get a list of all DatastoreComputeComplianceData from the store.
     * @return a list of VersionedObjects, each VersionedObject contains a DatastoreComputeComplianceData.
     */
    @Override
    public List<VersionedObject<DatastoreComputeComplianceData>> getAllDatastoreComputeCompliance() {
        try {
            return _dccProvider.getAll();
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get the DatastoreComputeComplianceData from the store based on the datastoreId.
     * @return the DatastoreComputeComplianceData for the data store.
     */
    @Override
    public VersionedObject<DatastoreComputeComplianceData> getDatastoreComputeCompliance(
            String datastoreId) {
        try {
            return _dccProvider.get(datastoreId);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get the UpgradeData from the store.
     * @return the UpgradeData for the store.
     */
    @Override
    public VersionedObject<UpgradeData> getKVUpgradeData() {
        try {
            return _upgradeProvider.get(KV_UPGRADE_DATA_ID);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    @Override
    public VersionedObject<PolicyComponentsCreationData> getPolicyComponentsCreationData() {
        try {
            return _policyComponentsProvider.get(KV_POLICY_COMPONENTS_CREATION_ID);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get a list of the ComplianceResults for a profile Id.
     *
     * @param profileId
     *           profile id
     *
     * @return
     *    list of ComplianceResults.
     */
    @Override
    public List<ComplianceResult> getComplianceResultsByProfileId(String profileId) {
        try {
            return _rollupComplianceResultProvider.getComplianceResultsByProfileId(profileId);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Compliance results are stored under their entity key (see PersistenceManagerHelper); store
     * failures are wrapped as PersistenceOperationException there.
     */
    @Override
    public void insertComplianceResults(Collection<ComplianceResult> complianceResults) {
        PersistenceManagerHelper.insert(_kvClientManager, _complianceResultProvider,
                complianceResults);
    }

    @Override
    public void updateComplianceResults(Collection<ComplianceResult> complianceResults) {
        PersistenceManagerHelper.update(_kvClientManager, _complianceResultProvider,
                complianceResults);
    }

    @Override
    public void deleteComplianceResults(Collection<String> entityKeys) {
        PersistenceManagerHelper.deleteWithKeys(_kvClientManager, _complianceResultProvider,
                entityKeys);
    }

    @Override
    public VersionedObject<ComplianceResult> getComplianceResult(String entityKey) {
        try {
            return _complianceResultProvider.get(entityKey);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    @Override
    public Collection<ComplianceResult> getComplianceResults(Collection<String> entityKeys) {
        return PersistenceManagerHelper.get(_complianceResultProvider, entityKeys);
    }

    @Override
    public List<String> getAllComplianceResultsKeys() {
        try {
            return _complianceResultProvider.findKeys();
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    @Override
    public List<ComplianceResult> getAllComplianceResultsByPagination() {
        return new ArrayList<ComplianceResult>(PersistenceManagerHelper.getVersionToObject(
                PersistenceManagerHelper.getAllResultsUsingIterator(
                        getAllComplianceResultIterator())));
    }

    @Override
    public PaginatedIterator<ComplianceResult> getAllComplianceResultIterator() {
        return getPaginatedIterator(_complianceResultProvider);
    }

    /**
     * Walks the values of the provider's table page by page, each page starting after the
     * generation where the previous one ended. The first page is always fetched, so an empty
     * table gives one empty page.
     */
    private <T> PaginatedIterator<T> getPaginatedIterator(final KvProvider provider) {
        return new PaginatedIterator<T>() {
            private long _thresholdGeneration = 0;
            private boolean _end = false;

            @Override
            public boolean hasNext() {
                return !_end;
            }

            @Override
            public List<VersionedObject<T>> next() {
                try {
                    PaginatedResult<T> page = provider.getAll(_thresholdGeneration);
                    _thresholdGeneration = page.getNextThresholdGeneration();
                    _end = page.isEnd();
                    return page.getResult();
                } catch (Exception e) {
                    _logger.error("Exception occurred:", e);
                    throw new PersistenceOperationException(e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Get the RollupComplianceResults from the store based on thresholdGeneration.
     * @return the RollupComplianceResults for the thresholdGeneration.
     */
    @Override
    public PaginatedResult<RollupComplianceResult> getAllRollupComplianceResult(long thresholdGeneration) {
        try {
            // thresholdGeneration is passed through unchanged, and the provider decides which
            // results it selects and how the pages are split.
            return _rollupComplianceResultProvider.getAll(thresholdGeneration);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get all the RollupComplianceResults from the store
     * Use with caution only on small datasets
     * @return all the RollupComplianceResults in the store.
     */
    @Override
    public List<VersionedObject<RollupComplianceResult>> getAllRollupComplianceResult() {
        try {
            // This loads every rollup result in one list, unlike the paginated overload.
            return _rollupComplianceResultProvider.getAll();
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get a RollupComplianceResult from the store based on entity.
     *
     * @param entity
     *   entity for which to get compliance results
     *
     * @return VersionedObject<RollupComplianceResult> returned by the provider.
     */
    @Override
    public VersionedObject<RollupComplianceResult> getRollupComplianceResult(
            ServerObjectRef entity) {
        try {
            // Rollup results are keyed by VM ID, so a virtual disk reference is resolved to its
            // parent VM's result. Any other object type gives a null key.
            return _rollupComplianceResultProvider.get(getVmIdOfEntity(entity));
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get batch of RollupComplianceResults.
     *
     * @param entities
     *    List of entities to get the associated compliance results for
     *
     * @return
     *   Mapping of entity keys to their associated compliance results
     *   If there is no compliance result - null will be set
     */
    @Override
    public Map<String, VersionedObject<RollupComplianceResult>> getRollupComplianceResults(
            List<ServerObjectRef> entities) {

        // In case we deal with a virtual disk key get the parent VM's key
        List<String> vmIds = new ArrayList<String>(entities.size());
        for (ServerObjectRef entity : entities) {
            // A first pass collects the VM IDs for the batch get. Duplicates are kept, since the
            // list is only used as lookup keys.
            String vmId = getVmIdOfEntity(entity);
            vmIds.add(vmId);
        }

        try {
            // The batch get is keyed by VM ID. Several disks of the same VM therefore collapse to
            // one ID in the returned map.
            Map<String, VersionedObject<RollupComplianceResult>> rollups =
                _rollupComplianceResultProvider.batchGet(vmIds);

            // Rebuild the map filling the vm entity keys
            Map<String, VersionedObject<RollupComplianceResult>> result =
                new HashMap<String, VersionedObject<RollupComplianceResult>>(
                    entities.size());
            for (ServerObjectRef entity : entities) {
                String vmId = getVmIdOfEntity(entity);
                // The result is keyed by the caller's original entity key, not by VM ID. Each disk
                // of a VM maps to that VM's rollup, and an entity with no stored result maps to
                // null.
                result.put(entity.getKey(), rollups.get(vmId));
            }
            return result;
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get VM ID from specified entity.
     * @param entity a virtual machine or virtual disk reference
     * @return the VM ID, or null for other object types
     */
    private String getVmIdOfEntity(ServerObjectRef entity) {
        // Only virtualMachine and virtualDiskId references yield an ID. Every other type returns
        // null, and the caller passes that null straight to the provider.
        String vmId = null;
        // The object type is compared as a string against the enum constant's name, so the type
        // string must match that name exactly.
        if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.toString())) {
            vmId = entity.getKey();
        } else if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
            // A disk key is parsed to get the VM it belongs to, which means disk lookups share the
            // VM's rollup entry.
            vmId = PBMUtils.parseVirtualDiskKey(entity.getKey()).getVmId();
        }
        return vmId;
    }

    /**
     * Get a list of all EntityAssociationData from the store.
     * @return a list of VersionedObjects, each VersionedObject contains an EntityAssociationData.
     */
    @Override
    public List<VersionedObject<EntityAssociationData>> getAllEntityAssociationData() {
        try {
            return _associationProvider.getAll();
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get all EntityAssociationData from the store, page by page.
     * @return a list of VersionedObjects, each VersionedObject contains an EntityAssociationData.
     */
    @Override
    public List<VersionedObject<EntityAssociationData>> getAllEntityAssociationDataByPagination() {
        return PersistenceManagerHelper.getAllResultsUsingIterator(
                this.<EntityAssociationData>getPaginatedIterator(_associationProvider));
    }

    /**
     * Get the EntityAssociationData of the given entities; entities with none are left out.
     */
    @Override
    public Collection<EntityAssociationData> getEntityAssociationData(
            Collection<ServerObjectRef> entities) {
        List<String> keys = new ArrayList<String>(entities.size());
        for (ServerObjectRef entity : entities) {
            // Associations are stored under the entity key, as insert(EntityAssociationData) does.
            keys.add(entity.getKey());
        }
        return PersistenceManagerHelper.get(_associationProvider, keys);
    }

    /**
     * Writes the stored EntityAssociationData objects again in one batch put.
     */
    @Override
    public void batchUpdateEntityAssociationData(Collection<EntityAssociationData> associations) {
        PersistenceManagerHelper.update(_kvClientManager, _associationProvider, associations);
    }

    /**
     * Get the EntityAssociationData from the store based on the entity key.
     * @return the EntityAssociationData for the entity.
     */
    @Override
    public VersionedObject<EntityAssociationData> getAssociationData(
            ServerObjectRef entity) {
        try {
            return _associationProvider.get(entity.getKey());
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get a list of associated EntityAssociationData for the given profile and entity type.
     */
    @Override
    public List<VersionedObject<EntityAssociationData>> getAssociationData(
            ProfileId profile, String entityType) {
        try {
            return _associationProvider.getAssociationData(profile, entityType);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get the association data of the disks of the given VM.
     */
    @Override
    public List<VersionedObject<EntityAssociationData>> getAssociationDataForDisks(
            ServerObjectRef vmEntityRef) {
        try {
            return _associationProvider.getAssociationDataForDisks(vmEntityRef);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Gets the default profile entry for the Placement Hub.
     *
     * @param hub
     *    placement hub object providing the hub ID to look up
     *
     * @return the default profile assigned to the hub
     */
    @Override
    public VersionedObject<DefaultProfileForHub> getDefaultProfileForHub(PlacementHub hub) {
        try {
            return _defaultProfileForHubProvider.get(hub.getHubId());
        } catch (Exception e) {
            // The hub ID is put in the message so the failing lookup can be identified in the log
            // and in the thrown exception.
            final String errMsg = String.format(
                    "Failed to get DefaultProfileForHub entry for hub ID: %s", hub.getHubId());
            _logger.error(errMsg, e);
            throw new PersistenceOperationException(errMsg, e);
        }
    }

    /**
     * Returns a list of profile-hub pairs for the current profile
     *
     * @param profileId
     *    the ID of the profile, or null for all entries
     * @return
     *    the matching profile-hub entries
     */
    @Override
    public List<VersionedObject<DefaultProfileForHub>> getAssigned(ProfileId profileId) {
        try {
            // All hub entries are read and then filtered in memory, so the cost grows with the
            // total number of hubs, not with the number of matches.
            List<VersionedObject<DefaultProfileForHub>> entries =
                    _defaultProfileForHubProvider.getAll();

            // A null profileId means no filter, so every hub entry is returned as read.
            if (profileId == null) {
                return entries;
            }

            List<VersionedObject<DefaultProfileForHub>> assigned =
                new ArrayList<VersionedObject<DefaultProfileForHub>>();
            for (VersionedObject<DefaultProfileForHub> entry : entries) {
                DefaultProfileForHub defaultProfileForHub = entry.getValue();
                // Entries are matched on the profile's unique ID string, not on the ProfileId
                // object, so two ProfileId instances with the same ID count as equal here.
                if (defaultProfileForHub.getProfileId().getUniqueId().equals(profileId.getUniqueId())) {
                    assigned.add(entry);
                }
            }
            return assigned;
        } catch (Exception e) {
            // profileId may be null when this message is built, and %s then prints "null".
            final String errMsg = String.format(
                    "Failed to get assigned entries for the profile ID: %s",
                    profileId);
            _logger.error(errMsg, e);
            throw new PersistenceOperationException(errMsg, e);
        }
    }

    /**
     * Returns the list of VpCapabilityObjectMetadataInfo-s associated with the VP ID.
     * If optional schemaId is specified will return all associated with it.
     *
     * @param vpId
     *    VP ID of the associated data
     * @param schemaId
     *    optional schema ID of the associated data
     *
     * @return
     *    list of found VpCapabilityObjectMetadataInfo
     */
    @Override
    public List<VersionedObject<VpCapabilityObjectMetadataInfo>> getVpCapabilityObjectMetadataInfo(
            String vpId, String schemaId) {
        try {
            // The "#" is always appended so that VP ID "vp1" does not also match keys of VP
            // "vp12". When schemaId is given, the prefix is "vp1#s1", and this is still a prefix
            // match: it also matches any schema ID that starts with "s1".
            String prefix = vpId + "#";
            // A null schemaId leaves the prefix as "vpId#", which selects every schema stored for
            // that VP.
            if (schemaId != null) {
                prefix += schemaId;
            }
            return _vpCapabilityObjectMetadataInfoProvider.getByPrefix(prefix);
        } catch (Exception e) {
            final String errMsg = String.format(
                    "Failed to get VpCapabilityObjectMetadataInfo entry for VP ID: %s", vpId);
            _logger.error(errMsg, e);
            throw new PersistenceOperationException(errMsg, e);
        }
    }

    /**
     * Returns all store entries of VpCapabilityObjectMetadataInfo objects.
     *
     * @return
     *    list of found VpCapabilityObjectMetadataInfo
     */
    @Override
    public List<VersionedObject<VpCapabilityObjectMetadataInfo>> getAllVpCapabilityObjectMetadataInfo() {
        try {
            return _vpCapabilityObjectMetadataInfoProvider.getAll();
        } catch (Exception e) {
            final String errMsg = "Failed to get all VpCapabilityObjectMetadataInfo entries";
            _logger.error(errMsg, e);
            throw new PersistenceOperationException(errMsg, e);
        }
    }

    /**
     * Create or update entries for specified First Class Disk profile associations
     *
     * @param assocList
     *    list of the new associations
     * @return
     *    list of the updated entries
     */
    @Override
    public List<VersionedObject<? extends Serializable>> insertFcdProfileAssociations(
            List<FcdProfileAssociation> assocList) {
        try {
            List<VersionedObject<? extends Serializable>> assocVoList =
                    new ArrayList<VersionedObject<? extends Serializable>>(assocList.size());
            for (FcdProfileAssociation assoc : assocList) {
                // FCD associations are keyed by the disk UUID's string form. This must stay the
                // same key that getFcdProfileAssociation looks up.
                assocVoList.add(new VersionedObject<FcdProfileAssociation>(
                        getKey(assoc.getFcdUuid()), assoc, _fcdProfileAssociationProvider));
            }

            // batch put
            return _kvClientManager.batchPut(assocVoList);
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get the list of all First Class Disk profile associations
     *
     * @return
     *    list of the associations
     */
    @Override
    public List<VersionedObject<FcdProfileAssociation>> getAllFcdProfileAssociations() {
        try {
            return _fcdProfileAssociationProvider.getAll();
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * Get the VersionedObject of a FCD profile association entry
     * that contains exact id of a FCD.
     *
     * @param fcdId
     *    invariant FCD id
     *
     * @return
     *    VersionedObject of FcdProfileAssociation
     */
    @Override
    public VersionedObject<FcdProfileAssociation> getFcdProfileAssociation(UUID fcdId) {
        try {
            // The key is built through the same getKey as on insert, so lookups match the stored
            // entries.
            return _fcdProfileAssociationProvider.get(getKey(fcdId));
        } catch (Exception e) {
            _logger.error("Exception occurred:", e);
            throw new PersistenceOperationException(e.getMessage(), e);
        }
    }

    /**
     * FcdInfo objects are stored under their FCD id (see PersistenceManagerHelper); store
     * failures are wrapped as PersistenceOperationException there.
     */
    @Override
    public void insertFcdInfo(Collection<FcdInfo> fcdInfos) {
        PersistenceManagerHelper.insert(_kvClientManager, _fcdInfoProvider, fcdInfos);
    }

    @Override
    public void updateFcdInfo(Collection<FcdInfo> fcdInfos) {
        PersistenceManagerHelper.update(_kvClientManager, _fcdInfoProvider, fcdInfos);
    }

    @Override
    public Collection<FcdInfo> getFcdInfo(Collection<String> fcdIds) {
        return PersistenceManagerHelper.get(_fcdInfoProvider, fcdIds);
    }

    @Override
    public Collection<FcdInfo> getAllFcdInfo() {
        return PersistenceManagerHelper.getAll(_fcdInfoProvider);
    }

    @Override
    public void deleteFcdInfo(Collection<String> fcdIds) {
        PersistenceManagerHelper.deleteWithKeys(_kvClientManager, _fcdInfoProvider, fcdIds);
    }

    /**
     * UUID.toString gives the standard lower-case hyphenated form, so the same UUID always maps to
     * the same key.
     */
    private String getKey(UUID fcdId) {
        return fcdId.toString();
    }
}

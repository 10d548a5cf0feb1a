/*
 * Pulls capability data from a VASA provider that is not a legacy one, registers its schemas with
 * PBM, persists the results and refreshes the policy data cache. process queries the schemas and
 * runs them through processSchemas. It then takes one of two branches. For providers whose VASA
 * version is not "3.0", it queries capability profiles, default profiles and profile associations,
 * and turns the associations into storage associations. For version "3.0", it maps storage
 * container ids to persistence namespaces instead. Metadata registration comes before persisting,
 * and the cache is updated last, so a failure in an earlier step leaves the later ones undone.
 */
package com.vmware.sps.vp;

import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.sms.domain.policy.CapabilityProfileAssociation;
import com.vmware.vim.sms.domain.policy.StorageCapabilityAssociation;
import com.vmware.vim.sms.domain.storage.StorageContainer;
import com.vmware.vim.sms.fault.ProviderNotActiveException;
import com.vmware.vim.sms.fault.ProviderNotFoundException;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NonLegacyVasaDataCollector extends VasaDataCollector {

    private static final Logger logger = LoggerFactory.getLogger(NonLegacyVasaDataCollector.class);

    /**
     * The policy manager is taken from the storage service and handed to the base class, which
     * exposes it as the policyManager field used by every query here.
     */
    NonLegacyVasaDataCollector(StorageService storageService, PBMService pbmService,
            PersistenceManager persistenceManager, PolicyDataCache policyDataCache) {
        super(storageService.getPolicyManager(), pbmService, persistenceManager, policyDataCache);
    }

    /**
     * Every query or registration failure propagates out unchanged. So if, say,
     * queryCapabilityProfile throws, nothing is registered, persisted or cached for this provider
     * in this call.
     */
    @Override
    void process(ProviderSyncInfo vpSyncInfo) throws ProviderNotFoundException, ProviderNotActiveException,
            Exception {
        String namespace = vpSyncInfo.getNamespace();
        String providerId = vpSyncInfo.getProviderId();
        logger.info("Collecting non-legacy vasa data for provider {}, namespace {}", providerId, namespace);

        long startTime = System.currentTimeMillis();
        CapabilityObjectSchema[] capabilityObjectSchemas = policyManager.queryCapabilitySchema(providerId);
        logger.info("Received {} capabilityObjectSchemas from provider {}. Time taken {}ms",
                capabilityObjectSchemas != null ? capabilityObjectSchemas.length : "null", providerId,
                System.currentTimeMillis() - startTime);
        if (logger.isDebugEnabled()) {
            logger.debug("Received capabilityObjectSchemas {}", Arrays.toString(capabilityObjectSchemas));
        }

        // From here on the schemas returned by processSchemas replace the raw query result, so the
        // version "3.0" mapping and saveNamespaceInfoMap both see the processed array.
        ProcessSchemaResult processSchemaResult = processSchemas(capabilityObjectSchemas, vpSyncInfo);
        capabilityObjectSchemas = processSchemaResult.getSchemas();

        // On the version "3.0" path cbps and storageCapabilityAssociations stay null and are
        // passed to persist as null.
        Map<String, String> storageIdToPersistenceNsMap = null;
        CapabilityBasedProfile[] cbps = null;
        StorageCapabilityAssociation[] storageCapabilityAssociations = null;

        // Capability profiles and their associations are only queried from non-VASA 3.0 providers
        if (!"3.0".equals(vpSyncInfo.getProviderVasaVersion())) {
            startTime = System.currentTimeMillis();
            CapabilityBasedProfile[] capabilityBasedProfiles = policyManager.queryCapabilityProfile(providerId);
            logger.info("Received {} capabilityBasedProfiles from provider {}. Time taken {}ms",
                    capabilityBasedProfiles != null ? capabilityBasedProfiles.length : "null", providerId,
                    System.currentTimeMillis() - startTime);
            if (logger.isDebugEnabled()) {
                logger.debug("Received CapabilityBasedProfiles {}", Arrays.toString(capabilityBasedProfiles));
            }

            startTime = System.currentTimeMillis();
            DefaultCapabilityBasedProfile[] defaultCapabilityBasedProfiles = policyManager
                    .queryDefaultCapabilityProfile(providerId);
            logger.info("Received {} defaultCapabilityBasedProfiles from provider {}. Time taken {}ms",
                    defaultCapabilityBasedProfiles != null ? defaultCapabilityBasedProfiles.length : "null",
                    providerId, System.currentTimeMillis() - startTime);
            if (logger.isDebugEnabled()) {
                logger.debug("Received DefaultCapabilityBasedProfiles {}",
                        Arrays.toString(defaultCapabilityBasedProfiles));
            }

            // Create aggregate list of capability profiles
            List<CapabilityBasedProfile> capabilityBasedProfileList = new ArrayList<>();

            // Either query may return null. The merged array puts explicit profiles before default
            // ones, and it is empty rather than null when both are null.
            if (capabilityBasedProfiles != null) {
                Collections.addAll(capabilityBasedProfileList, capabilityBasedProfiles);
            }

            if (defaultCapabilityBasedProfiles != null) {
                Collections.addAll(capabilityBasedProfileList, defaultCapabilityBasedProfiles);
            }

            // Convert the aggregated list to an array.
            cbps = capabilityBasedProfileList.toArray(new CapabilityBasedProfile[capabilityBasedProfileList.size()]);

            startTime = System.currentTimeMillis();
            CapabilityProfileAssociation[] capabilityProfileAssociations = policyManager
                    .queryCapabilityProfileAssociation(providerId);
            logger.info("Received {} capabilityProfileAssociations from provider {}. Time taken {}ms",
                    capabilityProfileAssociations != null ? capabilityProfileAssociations.length : "null", providerId,
                    System.currentTimeMillis() - startTime);

            // A null association array converts to null, which then goes to both the namespace map
            // and persist.
            storageCapabilityAssociations = convertToStorageCapabilityAssociations(capabilityProfileAssociations);
            if (logger.isDebugEnabled()) {
                logger.debug("Converted capabilityProfileAssociations to storageCapabilityAssociations {}",
                        Arrays.toString(storageCapabilityAssociations));
            }

            // Only the explicitly queried profiles are passed here, not the default profiles
            // merged into cbps.
            storageIdToPersistenceNsMap = getStorageIdToPersistenceNamespaceMap(storageCapabilityAssociations,
                    capabilityBasedProfiles);
        } else {
            storageIdToPersistenceNsMap = getStorageIdToPersistenceNamespaceMap(vpSyncInfo, capabilityObjectSchemas);
        }

        // Registration runs before persist, so a registration failure leaves the persisted data
        // from the previous sync untouched.
        registerCapabilityMetadata(processSchemaResult, providerId);

        // Persist vasa data
        List<IoFilterCapabilityInfo> ioFilterCapIdToVibIdList = processSchemaResult.getIoFilterCapInfoList();
        persist(vpSyncInfo, cbps, storageCapabilityAssociations, storageIdToPersistenceNsMap, ioFilterCapIdToVibIdList);

        // This cache cleanup runs before the namespace and storage mapping saves below. Those
        // saves therefore repopulate the cache for the provider after it is cleared.
        if (processSchemaResult.isInternalIofilterVp()) {
            // cleanup cached data for this provider
            policyDataCache.cleanup(providerId);
        }

        policyDataCache.saveNamespaceInfoMap(capabilityObjectSchemas, vpSyncInfo);
        policyDataCache.saveStorageToPersistenceNamespaceMapping(storageIdToPersistenceNsMap,
                providerId);
        logger.info("Successfully collected non-legacy vasa data for provider {}, namespace {}", providerId,
                namespace);
    }

    /**
     * Always returns a map, never null, and it is empty when the provider does not qualify, when
     * there are no schemas, or when no containers come back. For each container, the container's
     * own namespace wins. Failing that, the single persistence namespace found across the schemas
     * is used. Failing both, the container is left out and a warning is logged. Example:
     * containers c1 with namespace "n1" and c2 with none, plus exactly one persistence schema with
     * namespace "p", give {c1 to "n1", c2 to "p"}.
     */
    private Map<String, String> getStorageIdToPersistenceNamespaceMap(ProviderSyncInfo vpSyncInfo,
            CapabilityObjectSchema[] schemas) throws Exception {
        Map<String, String> storageIdToPersistenceNsMap = new HashMap<>();

        // Proceeds only when the version is exactly "3.0" and the provider is not array
        // independent. Any other combination, including a null version, returns the empty map.
        if (!("3.0".equals(vpSyncInfo.getProviderVasaVersion()) && !(vpSyncInfo.isArrayIndependentProvider()))) {
            logger.debug("VP with id {} and url {} is either not "
                    + "a VASA 3.0 VP or does not support arrays. So, there is no need to look "
                    + "at the persistence namespace in storage containers exposed by the VP",
                    vpSyncInfo.getProviderId(), vpSyncInfo.getProviderUrl());
            return storageIdToPersistenceNsMap;
        }

        if (schemas == null || schemas.length == 0) {
            return storageIdToPersistenceNsMap;
        }
        // Computed before the containers are queried, and it is null unless exactly one
        // persistence schema carries namespace info.
        String singlePersistenceNs = getPersistenceNamespace(schemas);

        StorageContainer[] storageContainers = policyManager.queryStorageContainers(
                vpSyncInfo.getProviderId());
        if (storageContainers == null) {
            return storageIdToPersistenceNsMap;
        }
        // Two containers with the same unique identifier overwrite each other, and the later one
        // in the array wins.
        for (StorageContainer storageContainer : storageContainers) {
            // Set namespace if present in storage container
            if (storageContainer.getNamespace() != null) {
                storageIdToPersistenceNsMap.put(storageContainer.getUniqueIdentifier(),
                        storageContainer.getNamespace());
            } else if (singlePersistenceNs != null) {
                // Use singlePersistenceNs for namespace
                storageIdToPersistenceNsMap.put(storageContainer.getUniqueIdentifier(), singlePersistenceNs);
            } else {
                // There is no fallback possible here.
                logger.warn(
                        "VASA 3.0 VP with id {} and url {} is exposing schemas having 0 or more than one "
                                + "persistence namespace and the storage containers does not have the namespace "
                                + "set. This is not a supported configuration!!!",
                        vpSyncInfo.getProviderId(), vpSyncInfo.getProviderUrl());
            }
        }

        return storageIdToPersistenceNsMap;
    }

    /**
     * Returns the namespace of the only schema whose line of service is PERSISTENCE, or null when
     * there is none or more than one. Example: persistence schemas with namespaces "x" then "y"
     * return null on reaching "y". Two persistence schemas that share one namespace also count as
     * two and return null.
     */
    private String getPersistenceNamespace(CapabilityObjectSchema[] schemas) {
        String persistenceNs = null;
        for (CapabilityObjectSchema schema : schemas) {
            // A schema with no line of service or no namespace info is skipped here.
            if (schema.getLineOfService() != null && schema.getNamespaceInfo() != null
                    && LineOfServiceInfo.LineOfServiceEnum.PERSISTENCE.toString()
                    .equals(schema.getLineOfService().getLineOfService())) {
                logger.debug("Found persistence schema namesapce {}", schema.getNamespaceInfo().getNamespace());
                if (persistenceNs != null) {
                    logger.debug("Found more than one persistence schema namesapce. "
                            + "So, stoping the search for single persistence namespace.");
                    return null;
                }

                persistenceNs = schema.getNamespaceInfo().getNamespace();
            }
        }
        return persistenceNs;
    }

    /**
     * Produces one association per input, in the same order. The profile id becomes the capability
     * id, and the storage id is lower-cased.
     */
    private StorageCapabilityAssociation[] convertToStorageCapabilityAssociations(
            CapabilityProfileAssociation[] capabilityProfileAssociations) {
        if (capabilityProfileAssociations == null) {
            return null;
        }

        List<StorageCapabilityAssociation> storageCapabilityAssociations = new ArrayList<>(
                capabilityProfileAssociations.length);

        for (CapabilityProfileAssociation capabilityProfileAssociation : capabilityProfileAssociations) {
            StorageCapabilityAssociation storageCapabilityAssociation = new StorageCapabilityAssociation();
            storageCapabilityAssociation.setCapabilityId(capabilityProfileAssociation.getProfileId());
            // storage ids are normalized to lower case
            storageCapabilityAssociation.setStorageId(capabilityProfileAssociation.getStorageId().toLowerCase());
            storageCapabilityAssociations.add(storageCapabilityAssociation);
        }

        return storageCapabilityAssociations
                .toArray(new StorageCapabilityAssociation[storageCapabilityAssociations.size()]);
    }

    private void registerCapabilityMetadata(ProcessSchemaResult processSchemaResult, String providerUuid)
            throws Exception {
        CapabilityObjectSchema[] schemas = processSchemaResult.getSchemas();
        if (schemas == null) {
            return;
        }

        // unregister capability metadata
        if (processSchemaResult.isInternalIofilterVp()) {
            // cleanup all schemas
            cleanUpAllSchemas(providerUuid);
        }

        logger.info("Registering capability metadata with PBM for provider {} and schemas {}",
                providerUuid, schemas);

        Map<String, Set<CapabilityObjectSchema>> schemaMap = new HashMap<>();

        for(CapabilityObjectSchema schema : schemas) {
            // Null schemas and schemas without namespace info are neither cleaned, grouped,
            // registered nor saved as hint capabilities.
            if(schema == null || schema.getNamespaceInfo() == null) {
                continue;
            }

            String namespace = schema.getNamespaceInfo().getNamespace();
            String version = schema.getNamespaceInfo().getVersion();
            // Schemas with the same namespace and version get the same id and are registered
            // together in a single call below.
            String schemaId = PBMUtil.getSchemaId(namespace, version);

            // cleanup metadata for this providerId and schemaId
            if (!processSchemaResult.isInternalIofilterVp()) {
                cleanUpMetadata(providerUuid, schemaId);
            }

            // Group schemas by schema id and populate hint capabilities
            Set<CapabilityObjectSchema> schemaSet = schemaMap.get(schemaId);
            if(schemaSet == null) {
                schemaSet = new HashSet<>();
                schemaMap.put(schemaId, schemaSet);
            }
            schemaSet.add(schema);
            policyDataCache.saveHintCapabilities(schema);
        }

        // One registration per distinct schema id. future.get waits for each call to complete
        // before the next one starts, so registrations run one at a time.
        for(Map.Entry<String, Set<CapabilityObjectSchema>> entry : schemaMap.entrySet()) {
            Set<CapabilityObjectSchema> schemaSet = entry.getValue();
            CapabilityObjectSchema[] schema = schemaSet.toArray(new CapabilityObjectSchema[schemaSet.size()]);
            String schemaId = entry.getKey();

            CapabilityProviderInfo provInfo = new CapabilityProviderInfo(providerUuid,
                    schemaId);
            CapabilityObjectMetadataInfo metadataInfo = new CapabilityObjectMetadataInfo(
                    ResourceTypeEnum.STORAGE.toString(), schema);
            @SuppressWarnings("unchecked")
            Future<Void> future = (Future<Void>) new ClientFutureImpl();

            CapabilityMetadataManager capMgr = pbmService.getCapabilityMetadataManager();
            capMgr.registerCapabilityMetadata(provInfo, metadataInfo, future);
            future.get();
        }
    }

    /**
     * The string identifies this collector's provider type to the base class.
     */
    @Override
    String getVpType() {
        return "nonLegacy";
    }
}

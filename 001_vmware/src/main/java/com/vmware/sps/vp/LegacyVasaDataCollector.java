/*
 * Collects storage capabilities from a legacy VASA provider and publishes them to PBM. process
 * queries the capabilities and builds one schema with a single SystemLabel property whose allowed
 * values are the distinct capability names. It runs that schema through processSchemas, turns each
 * capability into a capability-based profile, and points the provider's datastore associations at
 * those profile IDs. It then replaces the provider's registered metadata, persists profiles and
 * associations, and only then updates the shared policyDataCache.
 */
package com.vmware.sps.vp;

import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.capability.PropertyMetadata;
import com.vmware.vim.binding.pbm.capability.TypeInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.capability.types.BuiltinTypesEnum;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.sms.domain.policy.StorageCapabilityAssociation;
import com.vmware.vim.sms.domain.storage.StorageCapability;
import com.vmware.vim.sms.fault.ProviderNotActiveException;
import com.vmware.vim.sms.fault.ProviderNotFoundException;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.storage.common.util.SpbmUtil;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * For each legacy VP, the following steps are performed to publish this information in PBM:
 *    1) Pull the storage capabilities from the VP
 *
 *    2) Convert the capabilities into a PBM schema that can be understood by PBM.
 *       The capability names become the allowed values of a single "SystemLabel" capability.
 *
 *    3) Remove the old schema of the provider and register the new one using CapabilityMetadataManager
 *
 *    4) Convert the storage capabilities into PBM's CapabilityBasedProfile type, fetch the datastore
 *       associations from the VASA provider using policyManager.queryStorageCapabilityAssociation
 *       and persist them in Spbm DB
 *
 */
public class LegacyVasaDataCollector extends VasaDataCollector {

   private static final Logger logger = LoggerFactory.getLogger(LegacyVasaDataCollector.class);
   /**
    * Used both as the metadata category name in the generated schema and as the value getVpType
    * reports.
    */
   private static final String LEGACY_VP_TYPE = "legacy";

   LegacyVasaDataCollector(StorageService storageService,
                           PBMService pbmService,
                           PersistenceManager persistenceManager,
                           PolicyDataCache policyDataCache) {
      // Only the policy manager is taken from the StorageService; it goes to the base class with
      // the PBM service, persistence manager and cache.
      super(storageService.getPolicyManager(), pbmService, persistenceManager, policyDataCache);
   }

   @Override
   void process(ProviderSyncInfo vpSyncInfo) throws ProviderNotFoundException, ProviderNotActiveException, Exception {

      String namespace = vpSyncInfo.getNamespace();
      String providerId = vpSyncInfo.getProviderId();
      logger.info("Collecting vasa data for provider {}, namespace {}", providerId, namespace);

      long startTime = System.currentTimeMillis();
      // May be null; later steps check for null or empty arrays rather than failing here.
      StorageCapability[] stCapabilities = policyManager.queryStorageCapability(providerId);
      // The count argument becomes the string "null" when no array came back, so the log tells a
      // null result apart from an empty one.
      logger.info("Received {} storage capabilities from provider {}. Time taken {}ms",
                  stCapabilities != null ? stCapabilities.length : "null",
                  providerId,
                  System.currentTimeMillis() - startTime);

      // The isDebugEnabled guard skips the loop over every capability when debug output is off.
      if(stCapabilities != null && logger.isDebugEnabled()){
         for(StorageCapability sc: stCapabilities){
            logger.debug("Capability Name = {},  detail = {}, ID = {}", sc.getCapabilityName(), sc.getCapabilityDetail(), sc.getUniqueIdentifier());
         }
      }

      //Use Vasa 1 compatible schema
      CapabilityObjectSchema[] schemas = getSchemas(stCapabilities, namespace);

      // getSchemas returns null for a null or empty capability array, so a provider with no
      // capabilities stops here without touching PBM, persistence or the cache.
      if (schemas == null) {
         logger.info("No capability metadata found for legacy VASA provider({})", providerId);
         return;
      }

      ProcessSchemaResult result = processSchemas(schemas, vpSyncInfo);
      // The schemas returned by processSchemas replace the generated ones and are the ones
      // registered and cached below. The same result also supplies the I/O filter capability list
      // passed to persist.
      schemas = result.getSchemas();

      // Filled by getCapabilityBasedProfiles, mapping each provider capability's unique identifier
      // to the unique ID of the profile generated for it.
      Map<String, String> stCapIdToCbpIdMap = new HashMap<String, String>();

      CapabilityBasedProfile[] cbps = getCapabilityBasedProfiles(stCapabilities, namespace, stCapIdToCbpIdMap);

      logger.info("Created {} capability based profiles for provider {}",
                  cbps == null ? 0 : cbps.length,
                  providerId);

      //Fetch storage container associations
      startTime = System.currentTimeMillis();
      StorageCapabilityAssociation[] dsStCapAssociations = policyManager.queryStorageCapabilityAssociation(providerId);
      logger.info("Received {} datastore storage capability associations from provider {}. Time taken {}ms",
                  dsStCapAssociations != null ? dsStCapAssociations.length : "null",
                  providerId, System.currentTimeMillis() - startTime);

      //Replace the capabilityId with equivalent capability-based profile ID
      if (dsStCapAssociations != null) {
         // Associations are changed in place. If capability X has profile P, an association naming
         // X now names P. IDs with no entry in the map keep their original value.
         for (StorageCapabilityAssociation dsStCapAssociation : dsStCapAssociations) {
            String cbpId = stCapIdToCbpIdMap.get(dsStCapAssociation.getCapabilityId());
            if (cbpId != null) {
               dsStCapAssociation.setCapabilityId(cbpId);
            }
         }
      }

      // future.get below blocks until registration finishes and rethrows its failure, which the
      // catch block handles.
      Future<Void> future = new ClientFutureImpl<Void>();
      CapabilityMetadataManager capMgr = pbmService.getCapabilityMetadataManager();

      // Built from the same legacy schema namespace and version "1.0" that getSchemas writes into
      // NamespaceInfo, so the provider info matches the registered schema.
      String schemaId  = PBMUtil.getSchemaId(SpbmUtil.getSchemaNamespaceForLegacyProvider(namespace), "1.0");
      CapabilityProviderInfo capProviderInfo = new CapabilityProviderInfo(providerId, schemaId);

      Map<String, String> storageIdToPersistenceNsMap = null;

      try {
         //Register the provider
         CapabilityObjectMetadataInfo metadataInfo
                  = new CapabilityObjectMetadataInfo(ResourceTypeEnum.STORAGE.toString(), schemas);

         //Remove old schemas. This is needed as versioning is not implemented for legacy providers
         //ToDo: Once namespace in VASA is deduped, older schema will have to be unregistered
         cleanUpMetadata(providerId, schemaId);
         // Runs after cleanUpMetadata for the same provider and schema ID, and is awaited before
         // anything is persisted.
         capMgr.registerCapabilityMetadata(capProviderInfo, metadataInfo, future);
         future.get();

         //Generate the storage id to storageId/namespace map
         storageIdToPersistenceNsMap = getStorageIdToPersistenceNamespaceMap(dsStCapAssociations, cbps);

         //Persist the collected data
         persist(vpSyncInfo, cbps, dsStCapAssociations, storageIdToPersistenceNsMap,
                 result.getIoFilterCapInfoList());

      } catch (Exception e) {
         // A failure in registration, map building or persistence is logged with the provider ID
         // and rethrown, so the cache updates below are skipped for this provider.
         logger.error("Exception occurred while registering provider: " + providerId, e);
         throw e;
      }

      //After processing is complete for a vasa provider, modify in-memory copies
      policyDataCache.saveNamespaceInfoMap(schemas, vpSyncInfo);
      // Reached only when the try block completed, so both registration and persistence succeeded
      // before the in-memory copies change.
      policyDataCache.saveStorageToPersistenceNamespaceMapping(storageIdToPersistenceNsMap, providerId);

      logger.info("Successfully collected vasa data for provider {}, namespace {}", providerId, namespace);
   }

   /**
    * Returns null for null or empty input and leaves the map untouched. Otherwise it builds one
    * profile per capability in input order and records each capability's unique identifier against
    * its profile's unique ID. If an identifier repeats, the last profile's ID wins.
    */
   private CapabilityBasedProfile[] getCapabilityBasedProfiles(StorageCapability[] stCapabilities,
                                                               String namespace,
                                                               Map<String, String> stCapIdToCbpIdMap) {

      if (stCapabilities == null || stCapabilities.length == 0) {
         return null;
      }

      List<CapabilityBasedProfile> profiles = new ArrayList<CapabilityBasedProfile>();
      for (StorageCapability sc : stCapabilities) {
         CapabilityBasedProfile profile = PBMUtil.getCapabilityBasedProfile(namespace,
                                                              sc.getCapabilityName(),
                                                              sc.getCapabilityDetail());

         stCapIdToCbpIdMap.put(sc.getUniqueIdentifier(), profile.getProfileId().getUniqueId());
         profiles.add(profile);
      }
      return profiles.toArray(new CapabilityBasedProfile[profiles.size()]);
   }

   /**
    * Builds a one-element schema array holding vendor info for the raw namespace and the legacy
    * schema namespace at version 1.0. Its single LEGACY_VP_TYPE category holds one SystemLabel
    * capability with a string property restricted to the capability names. Returns null when there
    * are no allowed values.
    */
   private CapabilityObjectSchema[] getSchemas(StorageCapability[] stCapabilities, String namespace) {

      Object allowedValue = getAllowedValues(stCapabilities);
      if (allowedValue == null) {
         return null;
      }

      String schemaNamespace = SpbmUtil.getSchemaNamespaceForLegacyProvider(namespace);

      CapabilityObjectSchema.VendorInfo vendorInfo =
               new CapabilityObjectSchema.VendorInfo(namespace,
                           new ExtendedElementDescription("VASA 1.0", "VASA 1.0", "VASA 1.0", "VASA 1.0", null));

      CapabilityObjectSchema.NamespaceInfo namespaceInfo = new CapabilityObjectSchema.NamespaceInfo();
      namespaceInfo.setNamespace(schemaNamespace);
      namespaceInfo.setVersion("1.0");

      ExtendedElementDescription summary =
               new ExtendedElementDescription("SystemLabel", "SystemLabel", "SystemLabel", "SystemLabel", null);

      PropertyMetadata labelProp = new PropertyMetadata("SystemLabel",
                                                        summary,
                                                        false,
                                                        new TypeInfo(BuiltinTypesEnum.XSD_STRING.toString()),
                                                        null,
                                                        allowedValue,
                                                        null);

      CapabilityMetadata cap =
               new CapabilityMetadata(new CapabilityMetadata.UniqueId(schemaNamespace, "SystemLabel"),
                                      summary,
                                      false,
                                      false,
                                      null,
                                      false,
                                      new PropertyMetadata[] {labelProp});

      CapabilityMetadata[] capArr = {cap};

      CapabilityObjectMetadataPerCategory md = new CapabilityObjectMetadataPerCategory(LEGACY_VP_TYPE, capArr);
      CapabilityObjectMetadataPerCategory[] mdArr = {md};

      CapabilityObjectSchema s = new CapabilityObjectSchema(vendorInfo, namespaceInfo, null, mdArr);

      CapabilityObjectSchema[] schemas = {s};

      return schemas;
   }

   /**
    * Capability names go into a HashSet, so duplicates collapse and input order is lost; for
    * example, Gold, Silver, Gold gives a two-value set. Returns null for null or empty input,
    * which getSchemas passes on as its own null.
    */
   private Object getAllowedValues(StorageCapability[] stCapabilities) {

      if (stCapabilities == null || stCapabilities.length == 0) {
         return null;
      }

      DiscreteSet allowedValues = new DiscreteSet();
      Set<String> systemLabels = new HashSet<String>();

      for (StorageCapability sc : stCapabilities) {
         systemLabels.add(sc.getCapabilityName());
      }

      allowedValues.setValues(systemLabels.toArray());
      return allowedValues;
   }

   @Override
   String getVpType() {
      return LEGACY_VP_TYPE;
   }

}

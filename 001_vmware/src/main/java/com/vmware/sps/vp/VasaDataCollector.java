/*
 * Keeps the policy store in step with one storage provider's data: subclasses implement process
 * and getVpType and use these shared helpers to reshape capability schemas, map storage to
 * persistence namespaces, persist profiles and associations, and remove them again. processSchemas
 * turns a provider's schemas into a ProcessSchemaResult, splitting each IO filter schema into one
 * schema per capability and labelling other schemas that lack a line of service as Persistence.
 * persist stores capability profiles, storage-to-profile maps, a per-provider index record, a
 * URL-to-ID record and IO filter records in one batch insert, right after cleanUp has
 * batch-deleted whatever the previous index record referenced. unregister removes the provider's
 * capability metadata from PBM, then its cached policy data, then its stored records, in that
 * order.
 */
package com.vmware.sps.vp;

import com.google.common.base.Preconditions;
import com.vmware.pbm.profile.ProfileToIOFilterInfoCache;
import com.vmware.pbm.profile.impl.ProfileManagerImpl;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.CapabilityProfile;
import com.vmware.sps.persistence.model.CapabilityProfileInfo;
import com.vmware.sps.persistence.model.StorageIdToCapabilityProfileIdsMap;
import com.vmware.sps.persistence.model.VpIdToCapabilityProfileIdsStorageIdsMap;
import com.vmware.sps.persistence.model.VpUrlToIdMap;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadataManager;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.PersistenceBasedDataServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.VaioDataServiceInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.IofilterInfo;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.sms.domain.policy.StorageCapabilityAssociation;
import com.vmware.vim.sms.fault.ProviderNotActiveException;
import com.vmware.vim.sms.fault.ProviderNotFoundException;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only shared state is the four collaborators passed to the constructor; this class keeps no
 * per-sync state of its own, so each sync hands its data through method arguments.
 */
public abstract class VasaDataCollector {

   private final static Logger logger = LoggerFactory.getLogger(VasaDataCollector.class);

   protected PolicyManager       policyManager;

   /**
    * Gives access to PBM's capability metadata manager, used to unregister schemas, and to its
    * profile manager, whose IO filter cache is invalidated here.
    */
   protected PBMService          pbmService;

   /**
    * Store for every record this class reads and writes; cleanUp reads the per-provider index
    * through it and removes records with one batchDelete, while persist writes with one
    * batchInsert.
    */
   protected PersistenceManager  persistenceManager;

   /**
    * Holds per-provider policy data; unregister clears the provider's entry after its PBM metadata
    * is gone and before its stored records are deleted.
    */
   protected PolicyDataCache     policyDataCache;

   /**
    * Indicates to use all "capabilityMetadata"s
    */
   private static final String EMPTY_STRING = "";


   /**
    * Package-private, so subclasses must live in this package; the collaborators are stored as
    * given, with no null checks.
    */
   VasaDataCollector(PolicyManager policyManager, PBMService pbmService,
         PersistenceManager persistenceManager, PolicyDataCache policyDataCache) {
      this.policyManager = policyManager;
      this.pbmService = pbmService;
      this.persistenceManager = persistenceManager;
      this.policyDataCache = policyDataCache;
   }

   /**
    * Collects VASA provider related data for the given provider.
    *
    * @param vpSyncInfo
    * @throws ProviderNotFoundException
    * @throws ProviderNotActiveException
    * @throws Exception
    */
   abstract void process(ProviderSyncInfo vpSyncInfo)
      throws ProviderNotFoundException, ProviderNotActiveException, Exception;

   /**
    * Returns the type of the VASA provider handled by this collector.
    */
   abstract String getVpType();

   /**
    * This function cleans up all the schema and policy data (from pbmDb) for
    * the specified VP.
    */
   void unregister(String vpUuid) throws Exception {
      // Runs first and blocks until PBM finishes; an exception here stops the remaining steps,
      // leaving the cache and stored records in place.
      cleanUpMetadata(vpUuid, EMPTY_STRING);
      policyDataCache.cleanup(vpUuid);
      // Deletes the stored records for the provider, passing the class constant as the provider
      // type.
      cleanUp(vpUuid, EMPTY_STRING);
   }

   /**
    * Clean up all the schemas from the PBM db for a given vp.
    * 
    * @param vpUuid
    * @throws Exception
    */
   protected void cleanUpAllSchemas(String vpUuid) throws Exception {
      // Performs the same PBM unregistration that unregister starts with, without touching the
      // cache or the stored records.
      cleanUpMetadata(vpUuid, EMPTY_STRING);
   }

   /**
    * This function cleans up a "CapabilityMetadata" for the given <i>vpUuid</i>
    * and <i>schemaId</i>.
    * 
    * @param vpUuid
    * @param schemaId
    * @throws Exception
    */
   void cleanUpMetadata(String vpUuid, String schemaId)
      throws Exception {
      // Builds a CapabilityProviderInfo from the provider UUID and schema ID, hands it to PBM's
      // capability metadata manager, then waits on the future, so the method returns only after
      // PBM has finished.
      logger.info(
            "Cleaning the CapabilityMetadata from pbm for provider {} and schema {}", vpUuid,
            schemaId);
      Future<Void> future = new ClientFutureImpl<Void>();
      CapabilityMetadataManager capMgr = pbmService.getCapabilityMetadataManager();
      CapabilityProviderInfo capabilityProviderInfo = new CapabilityProviderInfo();
      capabilityProviderInfo.setProviderUuid(vpUuid);
      capabilityProviderInfo.setSchemaId(schemaId);
      capMgr.unregisterCapabilityMetadata(capabilityProviderInfo, future);
      // get() blocks and rethrows a failure of the unregister call, which is why the method
      // declares Exception and why the success log below is reached only when PBM succeeded.
      future.get();
      logger.info(
            "Successfully cleaned up the CapabilityMetadata for provider {} and schema {}",
            vpUuid, schemaId);
   }

   /**
    * This function is used to clean up the existing capability based profile,
    * storage to profile association objects for the given <i>vpId</i> and
    * <i>vpType</i>
    *
    * @param vpId
    * @param vpType
    */
   private void cleanUp(String vpId, String vpType) {

      // Gathers every record to remove into one list and deletes them with a single batchDelete at
      // the end, so one call covers the index entries, the profiles and storage maps they name,
      // the URL record and, for some provider types, IO filter records.
      logger.info(
            "Cleaning the capability based profile, storage to profile associations and IO filter capability info for provider {} and vpType {}",
            vpId, vpType);

      // fetch any existing entry
      List<VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>> vpIdToCapabilityProfileIdsStorageIdsMaps = persistenceManager
            .getVpIdToCapabilityProfileIdsStorageIdsMap(vpId, vpType);

      // include all entries to be deleted, in a list of objects
      List<VersionedObject<? extends Serializable>> toBeDeleted = new ArrayList<VersionedObject<? extends Serializable>>();

      // collect all the related objects to be deleted
      if (!vpIdToCapabilityProfileIdsStorageIdsMaps.isEmpty()) {
         // The index entries are deleted together with what they reference.
         toBeDeleted.addAll(vpIdToCapabilityProfileIdsStorageIdsMaps);
         for (VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap> vpIdToCapabilityProfileIdsStorageIdsMap : vpIdToCapabilityProfileIdsStorageIdsMaps) {
            // Non-default profile IDs are looked up with the flag false and default profile IDs
            // below with true, so each list is resolved against its own kind of profile; IDs whose
            // record is no longer found are skipped instead of failing.
            String[] capabilityIds = vpIdToCapabilityProfileIdsStorageIdsMap.getValue()
                  .getCapabilityProfileIds();
            if (capabilityIds != null) {
               for (String capabilityProfileId : capabilityIds) {
                  VersionedObject<CapabilityProfile> capabilityProfile = persistenceManager
                        .getCapabilityProfile(capabilityProfileId, false, vpId);
                  if (capabilityProfile != null)
                     toBeDeleted.add(capabilityProfile);
               }
            }
            capabilityIds = vpIdToCapabilityProfileIdsStorageIdsMap.getValue()
                  .getDefaultCapabilityProfileIds();
            if (capabilityIds != null) {
               for (String defCapabilityProfileId : capabilityIds) {
                  VersionedObject<CapabilityProfile> defCapabilityProfile = persistenceManager
                        .getCapabilityProfile(defCapabilityProfileId, true, vpId);
                  if (defCapabilityProfile != null)
                     toBeDeleted.add(defCapabilityProfile);
               }
            }
            // Each listed storage ID resolves to its storage-to-profile map for this provider ID;
            // maps that are not found are skipped.
            String[] storageIds = vpIdToCapabilityProfileIdsStorageIdsMap.getValue()
                  .getStorageIds();
            if (storageIds != null) {
               for (String storageId : storageIds) {
                  VersionedObject<StorageIdToCapabilityProfileIdsMap> storageIdToCapabilityProfileIdsMap = persistenceManager
                        .getStorageIdToCapabilityProfileIdsMap(storageId, vpId);
                  if (storageIdToCapabilityProfileIdsMap != null)
                     toBeDeleted.add(storageIdToCapabilityProfileIdsMap);
               }
            }
            // The URL record is found through the URL kept in the index entry, not through the
            // provider ID, so an index entry without a URL leaves any URL record in place.
            String url = vpIdToCapabilityProfileIdsStorageIdsMap.getValue().getVpUrl();
            if (url != null) {
               VersionedObject<VpUrlToIdMap> vpUrlToIdMap = persistenceManager.getVpUrlToIdMap(url);
               if (vpUrlToIdMap != null) {
                  toBeDeleted.add(vpUrlToIdMap);
               }
            }
         }
      } else {
         logger.info("No capability profile and associations to clean for provider {} and vpType {}",
               vpId, vpType);
      }

      // collect all the IOFilter objects to be deleted
      if (vpType == null || vpType.isEmpty() || vpType.equals("nonLegacy")) {
         // IO filter records are gathered only when vpType is null, empty or "nonLegacy"; they are
         // listed by provider ID alone, independent of the index entries above.
         List<VersionedObject<IoFilterCapabilityInfo>> ioFilterCapInfos = persistenceManager
               .getIoFilterCapabilityInfoList(vpId);
         logger.debug("Found {} IoFilterCapabilityInfo objects to be deleted", ioFilterCapInfos.size());
         for (VersionedObject<IoFilterCapabilityInfo> ioFilterCapInfo : ioFilterCapInfos) {
            toBeDeleted.add(ioFilterCapInfo);
         }
         if (ioFilterCapInfos.size() > 0) {
            // Invalidated before the batch delete runs, and only when at least one IO filter
            // record was found.
            cleanUpProfileToIOFilterCache();
         }
      }

      // delete any found objects that needs to be cleaned-up
      if (toBeDeleted.size() > 0) {
         // Skipped when nothing was gathered, so a provider with no stored data causes no delete
         // call.
         persistenceManager.batchDelete(toBeDeleted);
         logger.info(
               "Successfully cleaned the capability based profile, storage to profile associations and IO filter capability info if any for provider {} and vpType {}",
               vpId, vpType);
      }
   }

   /**
    * Invalidates the entire profile to IOFilterInfo cache of the profile
    * manager.
    */
   protected void cleanUpProfileToIOFilterCache() {

      // Only a ProfileManagerImpl exposes the cache; with any other profile manager implementation
      // this method does nothing.
      ProfileManager profileManager = pbmService.getProfileManager();

      if (profileManager instanceof ProfileManagerImpl) {

         ProfileToIOFilterInfoCache cache =
                  ((ProfileManagerImpl) profileManager).getProfileToIOFilterInfoCache();
         // Drops every entry in the cache, not only those of one provider.
         cache.invalidateAll();
         logger.debug("Invalidated entire profile to IOFilterInfo cache.");

      }

   }

   /**
    * This function is used to persist the capability based profile, storage to
    * profile association objects into the database.
    *
    * @param vpSyncInfo
    * @param capabilityBasedProfiles
    * @param stCapabilityAssociations
    * @param storageIdToPersistenceNsMap
    * @param ioFilterCapIdToVibIdList
    */
   protected void persist(final ProviderSyncInfo vpSyncInfo,
                          final CapabilityBasedProfile[] capabilityBasedProfiles,
                          final StorageCapabilityAssociation[] stCapabilityAssociations,
                          final Map<String, String> storageIdToPersistenceNsMap,
                          final List<IoFilterCapabilityInfo> ioFilterCapIdToVibIdList) {

      // Builds every record in memory first, then calls cleanUp and batchInsert back to back, so
      // the old records are removed before new ones for the same provider are written.
      // storageIdToPersistenceNsMap and ioFilterCapIdToVibIdList are dereferenced without null
      // checks, so callers pass empty collections when there is nothing.
      String vpId = vpSyncInfo.getProviderId();
      String vpUrl = vpSyncInfo.getProviderUrl();
      // The subclass's type is stored in the index record and also passed to cleanUp, where it
      // decides whether IO filter records are deleted.
      String vpType = getVpType();

      logger.info(
            "Persisting the capability based profile and storage to profile associations for provider {} with url {}",
            vpId, vpUrl);

      List<CapabilityProfile> capabilityProfileList = new ArrayList<CapabilityProfile>();
      Map<String, CapabilityProfileInfo> capProfileInfoMap = new HashMap<String, CapabilityProfileInfo>();
      List<String> capProfileIdList = new ArrayList<String>();
      List<String> defCapProfileIdList = new ArrayList<String>();

      // Each profile becomes a CapabilityProfile record, and its ID lands in exactly one of two
      // lists by whether it is a DefaultCapabilityBasedProfile, matching the two ID arrays cleanUp
      // reads back. Example: profiles A (regular) and D (default) give capProfileIds [A] and
      // defCapProfileIds [D].
      if (capabilityBasedProfiles != null) {
         for (CapabilityBasedProfile cbp : capabilityBasedProfiles) {
            CapabilityProfile capProfile = new CapabilityProfile();
            capProfile.setCapabilityBasedProfile(cbp);
            CapabilityProfileInfo capProfileInfo = new CapabilityProfileInfo();
            capProfileInfo.setCapabilityProfileId(cbp.getProfileId().getUniqueId());
            capProfileInfo.setDefaultCapabilityProfile(
                  cbp instanceof DefaultCapabilityBasedProfile);
            // Keyed by profile unique ID so the associations below can find their
            // CapabilityProfileInfo; a repeated ID keeps the last info in the map while both
            // profiles stay in the list.
            capProfileInfoMap.put(capProfileInfo.getCapabilityProfileId(), capProfileInfo);
            if (cbp instanceof DefaultCapabilityBasedProfile) {
               defCapProfileIdList.add(cbp.getProfileId().getUniqueId());
            } else {
               capProfileIdList.add(cbp.getProfileId().getUniqueId());
            }
            capProfile.setCapabilityProfileInfo(capProfileInfo);
            capProfile.setVpId(vpId);
            capabilityProfileList.add(capProfile);
         }
      }
      CapabilityProfile[] capabilityProfiles = capabilityProfileList
            .toArray(new CapabilityProfile[capabilityProfileList.size()]);
      String[] capProfileIds = capProfileIdList.toArray(new String[capProfileIdList.size()]);
      String[] defCapProfileIds = defCapProfileIdList.toArray(new String[defCapProfileIdList.size()]);
      Map<String, StorageIdToCapabilityProfileIdsMap> stIdToCapProfileIdsMapHashMap =
            new HashMap<String, StorageIdToCapabilityProfileIdsMap>();
      // Associations are folded into one map record per storage ID, collecting the profile infos
      // of every association for that storage. Example: (s1,A), (s1,D), (s2,X) with X unknown give
      // s1 with infos [A, D] and s2 with no infos, plus a warning for X.
      if (stCapabilityAssociations != null) {
         for (StorageCapabilityAssociation stCapAssociation : stCapabilityAssociations) {
            StorageIdToCapabilityProfileIdsMap stIdToCapProfileIdsMap =
                  stIdToCapProfileIdsMapHashMap.get(stCapAssociation.getStorageId());
            // First association for this storage: the record also takes the storage's persistence
            // namespace, which is null when the storage is missing from
            // storageIdToPersistenceNsMap.
            if (stIdToCapProfileIdsMap == null) {
               stIdToCapProfileIdsMap = new StorageIdToCapabilityProfileIdsMap();
               stIdToCapProfileIdsMap.setStorageId(stCapAssociation.getStorageId());
               stIdToCapProfileIdsMap.setStorageIdPersistenceNs(
                     storageIdToPersistenceNsMap.get(stCapAssociation.getStorageId()));
               stIdToCapProfileIdsMap.setVpId(vpId);
               if (capProfileInfoMap.get(stCapAssociation.getCapabilityId()) != null) {
                  stIdToCapProfileIdsMap.setCapabilityProfileInfos(
                        new CapabilityProfileInfo[] { capProfileInfoMap
                              .get(stCapAssociation.getCapabilityId()) });
               } else {
                  logger.warn(
                        "Provider: {}. There is no corresponding capability based profile for StorageCapabilityAssociation with storageId = {} and capabilityId = {}",
                        vpId, stCapAssociation.getStorageId(), stCapAssociation.getCapabilityId());
               }
            } else {
               // Later associations copy the existing infos into a list, append the new one and
               // store a fresh array, so the infos follow the association order.
               List<CapabilityProfileInfo> capProfileInfoList = new ArrayList<CapabilityProfileInfo>();
               Collections.addAll(capProfileInfoList, stIdToCapProfileIdsMap.getCapabilityProfileInfos());
               if (capProfileInfoMap.get(stCapAssociation.getCapabilityId()) != null) {
                  capProfileInfoList.add(capProfileInfoMap.get(stCapAssociation.getCapabilityId()));
                  stIdToCapProfileIdsMap.setCapabilityProfileInfos(
                        capProfileInfoList.toArray(new CapabilityProfileInfo[capProfileInfoList.size()]));
               } else {
                  logger.warn(
                        "Provider: {}. There is no corresponding capability based profile for StorageCapabilityAssociation with storageId = {} and capabilityId = {}",
                        vpId, stCapAssociation.getStorageId(), stCapAssociation.getCapabilityId());
               }
            }
            // Put back even when the association named an unknown profile, so the storage ID is
            // still recorded.
            stIdToCapProfileIdsMapHashMap.put(stCapAssociation.getStorageId(), stIdToCapProfileIdsMap);
         }
      }

      // Storage IDs without any association with a profile are persisted too.
      for (Map.Entry<String, String> storageIdPersistenceNsEntry : storageIdToPersistenceNsMap
            .entrySet()) {
         // Storage that appears in the namespace map but in no association still gets a record,
         // with its namespace and provider but no profile infos.
         String storageId = storageIdPersistenceNsEntry.getKey();
         String persistenceNs = storageIdPersistenceNsEntry.getValue();

         if (!stIdToCapProfileIdsMapHashMap.containsKey(storageId)) {
            StorageIdToCapabilityProfileIdsMap stIdToCapProfileIdsMap =
                  new StorageIdToCapabilityProfileIdsMap();
            stIdToCapProfileIdsMap.setStorageId(storageId);
            stIdToCapProfileIdsMap.setStorageIdPersistenceNs(persistenceNs);
            stIdToCapProfileIdsMap.setVpId(vpId);
            stIdToCapProfileIdsMapHashMap.put(storageId, stIdToCapProfileIdsMap);
         }
      }

      // Values and keys come from the same unchanged HashMap, so both arrays follow the map's
      // iteration order, not the input order.
      StorageIdToCapabilityProfileIdsMap[] storageIdToCapabilityProfileIdsMaps =
            stIdToCapProfileIdsMapHashMap.values().toArray(
                  new StorageIdToCapabilityProfileIdsMap[stIdToCapProfileIdsMapHashMap.size()]);
      String[] storageIds = stIdToCapProfileIdsMapHashMap.keySet()
            .toArray(new String[stIdToCapProfileIdsMapHashMap.size()]);
      // One index record per provider ties together the profile IDs, default profile IDs, storage
      // IDs and URL, which are exactly the fields cleanUp follows to find what to delete.
      VpIdToCapabilityProfileIdsStorageIdsMap vpIdToCapabilityProfileIdsStorageIdsMap =
            new VpIdToCapabilityProfileIdsStorageIdsMap();
      vpIdToCapabilityProfileIdsStorageIdsMap.setVpId(vpId);
      vpIdToCapabilityProfileIdsStorageIdsMap.setVpType(vpType);
      vpIdToCapabilityProfileIdsStorageIdsMap.setVpVasaVersion(vpSyncInfo.getProviderVasaVersion());
      vpIdToCapabilityProfileIdsStorageIdsMap.setStorageIds(storageIds);
      vpIdToCapabilityProfileIdsStorageIdsMap.setCapabilityProfileIds(capProfileIds);
      vpIdToCapabilityProfileIdsStorageIdsMap.setDefaultCapabilityProfileIds(defCapProfileIds);
      vpIdToCapabilityProfileIdsStorageIdsMap.setVpUrl(vpUrl);
      // Lets a provider ID be found from its URL; cleanUp reaches this record through the URL kept
      // in the index record.
      VpUrlToIdMap vpUrlToIdMap = new VpUrlToIdMap();
      vpUrlToIdMap.setVpUrl(vpUrl);
      vpUrlToIdMap.setVpId(vpId);

      // Remove any existing objects of the VP first, so that no duplicate
      // objects are persisted for it.
      cleanUp(vpId, vpType);
      // Every record, including the IO filter infos, goes in one batchInsert call after the old
      // ones were removed.
      persistenceManager.batchInsert(capabilityProfiles,
            storageIdToCapabilityProfileIdsMaps,
            vpIdToCapabilityProfileIdsStorageIdsMap, vpUrlToIdMap,
            ioFilterCapIdToVibIdList.toArray(new IoFilterCapabilityInfo[ioFilterCapIdToVibIdList
                  .size()]));

      logger.info(
            "Persisted the capability based profile and storage to profile associations for provider {} with url {}",
            vpId, vpUrl);
   }

   /**
    * Maps the IOFilter's {@code filterType} as a String to a
    * {@link LineOfServiceInfo.LineOfServiceEnum}.
    * 
    * @param filterType
    *           The filter type to convert.
    * 
    * @return The String value (compatible with
    *         {@link LineOfServiceInfo.LineOfServiceEnum}) of the mapped filter
    *         type.
    */
   private String convertToLineOfService(String filterType) {

      // Compares the input with each FilterType constant name, ignoring case, and returns the
      // matching LineOfServiceEnum string; the names differ for two of them, as CACHE maps to
      // CACHING and DATASTOREIOCONTROL to DATASTORE_IO_CONTROL. Example: "cache" yields the
      // CACHING string.
      if (IofilterInfo.FilterType.INSPECTION.name().equalsIgnoreCase(filterType)) {
         return LineOfServiceInfo.LineOfServiceEnum.INSPECTION.toString();
      }

      if (IofilterInfo.FilterType.COMPRESSION.name().equalsIgnoreCase(filterType)) {
         return LineOfServiceInfo.LineOfServiceEnum.COMPRESSION.toString();
      }

      if (IofilterInfo.FilterType.ENCRYPTION.name().equalsIgnoreCase(filterType)) {
         return LineOfServiceInfo.LineOfServiceEnum.ENCRYPTION.toString();
      }

      if (IofilterInfo.FilterType.REPLICATION.name().equalsIgnoreCase(filterType)) {
         return LineOfServiceInfo.LineOfServiceEnum.REPLICATION.toString();
      }

      if (IofilterInfo.FilterType.CACHE.name().equalsIgnoreCase(filterType)) {
         return LineOfServiceInfo.LineOfServiceEnum.CACHING.toString();
      }

      if (IofilterInfo.FilterType.DATASTOREIOCONTROL.name().equalsIgnoreCase(filterType)) {
         return LineOfServiceInfo.LineOfServiceEnum.DATASTORE_IO_CONTROL.toString();
      }
      
      if (IofilterInfo.FilterType.DATAPROVIDER.name().equalsIgnoreCase(filterType)) {
         return LineOfServiceInfo.LineOfServiceEnum.DATA_PROVIDER.toString();
      }

      // Null or any other text ends here; the exception propagates out of createIOFilterSchema and
      // processSchemas.
      throw new IllegalArgumentException("Unrecognized filter type: " + filterType);

   }

   /**
    * Creates a new IOFilter schema based on the provided input and adds it to
    * {@code result}. It also adds a new {@link IoFilterCapabilityInfo} object
    * to {@code result}.<br/>
    * Note: This function affects the internal state of the given
    * {@link CapabilityMetadata} instance. I.e. it changes its ID to
    * "filterName@filterType" and its namespace to the filter name.
    * 
    * @param capMetadata
    *           The current {@link CapabilityMetadata} to base the schema on.
    * @param ioFilterSchema
    *           The current IOFilter schema that contains the {@code
    *           capMetadata}.
    * @param vpSyncInfo
    *           The vp sync info.
    * @param result
    *           Where the resulting schema and IO filter capability info are
    *           collected.
    */
   private void createIOFilterSchema(CapabilityMetadata capMetadata,
         CapabilityObjectSchema ioFilterSchema, ProviderSyncInfo vpSyncInfo,
         ProcessSchemaResult result) {

      // ** create a new schema
      CapabilityObjectSchema schema = new CapabilityObjectSchema();

      // Vendor info and the namespace's info, owner and version are copied from the enclosing IO
      // filter schema; only the namespace itself changes, to the filter name parsed from the
      // capability ID.
      schema.setVendorInfo(ioFilterSchema.getVendorInfo());

      // ** create a new namespace info for the schema based on the original and
      // the filter name taken from the capability ID.
      String capabilityId = capMetadata.getId().getId();

      CapabilityObjectSchema.NamespaceInfo namespaceInfo =
            new CapabilityObjectSchema.NamespaceInfo();

      // A capability ID from which no filter name can be parsed fails the precondition with
      // IllegalArgumentException.
      String filterName = PBMUtils.getIOFilterName(capabilityId);

      // Sanity checks
      Preconditions.checkArgument(filterName != null,
            "Cannot find filter name for capability ID (%s)", new Object[] { capabilityId });

      namespaceInfo.setNamespace(filterName);
      namespaceInfo.setInfo(ioFilterSchema.getNamespaceInfo().getInfo());
      namespaceInfo.setOwner(ioFilterSchema.getNamespaceInfo().getOwner());
      namespaceInfo.setVersion(ioFilterSchema.getNamespaceInfo().getVersion());

      schema.setNamespaceInfo(namespaceInfo);

      // ** create a new line of service info
      VaioDataServiceInfo losInfo = new VaioDataServiceInfo();

      // Type and VIB ID are parsed from the original capability ID here, before that ID is
      // overwritten below; after the overwrite these parts could no longer be read from it.
      String filterType = PBMUtils.getIOFilterType(capabilityId);
      String vibId = PBMUtils.getIOFilterVibId(capabilityId);

      // Sanity checks
      Preconditions.checkArgument(filterType != null,
            "Cannot find filter type for capability ID (%s)", new Object[] { capabilityId });
      Preconditions.checkArgument(vibId != null,
            "Cannot find filter vib ID for capability ID (%s)", new Object[] { capabilityId });

      // The line of service comes from the filter type, and the VIB ID serves both as the service
      // version and as its only VIB ID.
      losInfo.setLineOfService(convertToLineOfService(filterType));
      losInfo.setName(
            new ExtendedElementDescription(filterName, filterName, filterName, EMPTY_STRING, null));
      losInfo.setFilterName(filterName);
      losInfo.setVersion(vibId);
      losInfo.setVibIds(new String[] { vibId });

      schema.setLineOfService(losInfo);

      // ** Update the old capability metadata ID and namespace with the filter
      // name and type
      String newCapabilityId = filterName + "@" + filterType;
      // The metadata object itself is changed, so the schema passed to processSchemas sees the new
      // ID and namespace as well. Example: filter name f and type CACHE give ID "f@CACHE" and
      // namespace "f".
      capMetadata.getId().setId(newCapabilityId);
      capMetadata.getId().setNamespace(filterName);

      // ** create a new per category metadata
      CapabilityObjectMetadataPerCategory category = new CapabilityObjectMetadataPerCategory();

      // The single category is named after the line-of-service string and holds just this one
      // metadata.
      category.setSubCategory(losInfo.getLineOfService());
      category.setCapabilityMetadata(new CapabilityMetadata[] { capMetadata });

      schema.setCapabilityMetadataPerCategory(new CapabilityObjectMetadataPerCategory[] { category });

      result.addSchema(schema);
      logger.debug("Created schema {}", schema);

      // At the same time, add a such IO filter ID
      IoFilterCapabilityInfo ioFilterCapInfo = new IoFilterCapabilityInfo(newCapabilityId, vibId,vpSyncInfo.getProviderId());
      // Pairs the new ID with the VIB ID and provider ID; these records are what persist stores
      // and cleanUp later removes.
      result.addIoFilterCapInfo(ioFilterCapInfo);
      logger.debug("Created IoFilterCapabilityInfo {}", ioFilterCapInfo);
   }

   /**
    * Splits {@code ioFilterSchema} containing multiple
    * {@link CapabilityMetadata}. Each separate {@link CapabilityMetadata} is
    * used to create a new {@link CapabilityObjectSchema}.<br/>
    * In the same time collects all the IO filter IDs.
    * 
    * @param ioFilterSchema
    *           The {@link CapabilityObjectSchema} to split.
    * @param vpSyncInfo
    *           The VP's sync information
    * @param result
    *           Where the resulting schemas and IO filter capability infos are
    *           collected.
    */
   private void splitIOFiltersSchema(CapabilityObjectSchema ioFilterSchema,
         ProviderSyncInfo vpSyncInfo, ProcessSchemaResult result) {

      logger.debug("Splitting schema {} into multiple schemas", ioFilterSchema);

      // The result is flagged as an internal IO filter provider before any split, so even a schema
      // with no metadata sets the flag.
      result.setAsInternalIofilterVp();

      // For each category
      CapabilityObjectMetadataPerCategory[] ioFilterCategories = ioFilterSchema
            .getCapabilityMetadataPerCategory();
      // Every metadata of every category becomes its own schema, so two categories of three
      // entries each yield six schemas and six IO filter records.
      for (CapabilityObjectMetadataPerCategory ioFilterCategory : ioFilterCategories) {

         // For each capability metadata
         CapabilityMetadata[] capMetadatas = ioFilterCategory.getCapabilityMetadata();
         for (CapabilityMetadata capMetadata : capMetadatas) {

            createIOFilterSchema(
                        capMetadata,
                        ioFilterSchema,
                        vpSyncInfo,
                        result);
         }
      }
   }

   /**
    * Processes the given schemas.
    */
   protected ProcessSchemaResult processSchemas(CapabilityObjectSchema[] schemas,
         ProviderSyncInfo vpSyncInfo) {

      // A fresh result is returned on every path, so callers never get null; a null or empty input
      // gives an empty result after a warning.
      ProcessSchemaResult result = new ProcessSchemaResult();

      if (schemas == null || schemas.length == 0) {
         logger.warn("No schema to process for VP {}", vpSyncInfo.getProviderId());
         return result;
      }

      // With the dataService feature off, schemas pass through unchanged: no IO filter split and
      // no default line of service.
      if (!Features.isEnabled("dataService")) {
         logger.debug("Data service feature is disabled. So, no schema processing to be done.");
         for (CapabilityObjectSchema schema : schemas) {
            result.addSchema(schema);
         }
         return result;
      }

      for (CapabilityObjectSchema schema : schemas) {
         String schemaNamespace = schema.getNamespaceInfo().getNamespace();
         // Schemas in an IO filter namespace are replaced by their split parts; the original
         // schema itself is not added.
         if (PBMUtils.isIOFilterNamespace(schemaNamespace)) {
            splitIOFiltersSchema(schema, vpSyncInfo, result);
         } else {
            LineOfServiceInfo losInfo = schema.getLineOfService();
            if (losInfo == null) {
               logger.debug("Found persistence schema namespace {} with line of service not set.",
                     schema.getNamespaceInfo().getNamespace());
               // Any other schema without a line of service is labelled Persistence in place,
               // changing the caller's object, and is then added.
               losInfo = new PersistenceBasedDataServiceInfo();
               losInfo.setLineOfService(LineOfServiceInfo.LineOfServiceEnum.PERSISTENCE.toString());
               losInfo.setName(new ExtendedElementDescription("Persistence", "Persistence",
                     "Persistence", "", null));
               schema.setLineOfService(losInfo);
            }
            result.addSchema(schema);
         }
      }
      return result;
   }

   /**
    * compute storage ID to persistence namespace map. This information will
    * help us find which storage objects are on which persistence.
    *
    * @return storageIdToPersistenceNsMap that maps storage IDs to
    *         CapabilityBasedProfile persistence namespaces (if any)
    */
   protected Map<String, String> getStorageIdToPersistenceNamespaceMap(
         StorageCapabilityAssociation[] stCapAssociations, CapabilityBasedProfile[] cbps) {

      // Works in two passes: profile ID to namespace, then storage ID to namespace through each
      // association's capability ID; an empty map is returned when either array is null.
      Map<String, String> containerIdToPersistenceNsMap = new HashMap<String, String>();
      
      Map<String, String> capProfileIdToPersistenceNsMap = new HashMap<String, String>();

      if (stCapAssociations == null || cbps == null) {
         return containerIdToPersistenceNsMap;
      }
      
      for (CapabilityBasedProfile cbp : cbps) {
         // Profiles whose constraints are not sub-profile constraints contribute nothing.
         if (cbp.getConstraints() instanceof SubProfileCapabilityConstraints) {
            SubProfileCapabilityConstraints spCapConstraints =
                  (SubProfileCapabilityConstraints) cbp.getConstraints();
            // Only the first sub profile is used
            if (spCapConstraints.getSubProfiles() == null
                  || spCapConstraints.getSubProfiles().length == 0) {
               logger.warn("Resource profile ID {} does not have sub profiles!", cbp.getProfileId().getUniqueId());
               continue;
            }
            SubProfileCapabilityConstraints.SubProfile sp =
                  spCapConstraints.getSubProfiles()[0];

            if (sp.getCapability() == null || sp.getCapability().length == 0) {
               logger.warn("Resource profile ID {} does not have capabilities!", cbp.getProfileId().getUniqueId());
               continue;
            }
            // Takes the namespace of the first capability outside com.vmware.storageprofile.std
            // and stops. Example: capabilities in the std namespace and then nsA map the profile
            // to nsA; a profile with only std capabilities gets no entry.
            for (CapabilityInstance ci : sp.getCapability()) {
               if ("com.vmware.storageprofile.std".equals(
                     ci.getId().getNamespace())) {
                  // skip the default namespace
               } else {
                  String persistenceNs = ci.getId().getNamespace();
                  String profileId = cbp.getProfileId().getUniqueId();
                  capProfileIdToPersistenceNsMap.put(profileId,
                        persistenceNs);
                  break;
               }
            }
         }
      }
      
      // Find the specified storage container IDs
      for (StorageCapabilityAssociation stCapAssociation : stCapAssociations) {
         // Associations whose profile got no namespace are logged and left out; when several
         // associations share a storage ID, the last mapped one wins.
         String persistenceNs = capProfileIdToPersistenceNsMap.get(stCapAssociation.getCapabilityId());
         if (persistenceNs == null) {
            logger.warn(
                  "Found a storage association with ID {} that does not have a corresponding capability profile with ID {}",
                  stCapAssociation.getStorageId(), stCapAssociation.getCapabilityId());
         } else {
            containerIdToPersistenceNsMap.put(stCapAssociation.getStorageId(), persistenceNs);
         }
      }

      return containerIdToPersistenceNsMap;
   }

}

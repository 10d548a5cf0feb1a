package com.vmware.sps.vp;

import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.StorageIdToCapabilityProfileIdsMap;
import com.vmware.sps.persistence.model.VpIdToCapabilityProfileIdsStorageIdsMap;
import com.vmware.sps.vp.SchemaNamespaceInfo.NamespaceTypeEnum;
import com.vmware.sps.vp.SchemaNamespaceInfo.ProviderInfo;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo.LineOfServiceEnum;
import com.vmware.vim.binding.pbm.capability.provider.PersistenceBasedDataServiceInfo;
import com.vmware.vim.binding.pbm.capability.provider.VaioDataServiceInfo;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches related to Policy data. All the data in this cache class is kept
 * in memory only.
 */
public class PolicyDataCache {
   private static final Logger logger = LoggerFactory.getLogger(PolicyDataCache.class);
   private static final String KEY_SEPARATOR = "$";

   /**
    * Keyed by capability namespace + "$" + capability id.
    * Guarded by {@link #rwLock}
    */
   private final Set<String> _hintCapabilities;

   /**
    * Keyed by schema namespace. Guarded by {@link #rwLock}
    */
   private Map<String, SchemaNamespaceInfo> _namespaceToNamespaceInfoMap;

   /**
    * Keyed by ProviderId. Guarded by {@link #rwLock}
    */
   private Map<String, ProviderData> _providerIdToProviderDataMap;

   /**
    * Store the storage id to persistence namespace mapping.
    * Guarded by {@link #rwLock}
    */
   private Map<String, String> _storageIdToPersistenceNsMap;

   /**
    * Reference to persistence manager. Will be needed to search the persistence.
    */
   private PersistenceManager _persistenceManager = null;

   /**
    * ReadWrite lock for concurrent operations.
    */
   private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);

   /**
    * Helper class for storing Provider's information.
    */
   class ProviderData {
      /**
       * Keyed by schema namespace. Set is used so that quick lookups are possible.
       */
      private Set<String> schemaNamespaces = new HashSet<String>();

      /**
       * Keyed by Storage Id. Set is used so that quick checks are possible.
       */
      private Set<String> storageIds = new HashSet<String>();

      public ProviderData() {

      }

      public void addSchemaNamespace(String schemaNamespace) {
         schemaNamespaces.add(schemaNamespace);
      }

      public void addStorageId(String storageId) {
         storageIds.add(storageId);
      }

      public Set<String> getSchemaNamespaces() {
         return schemaNamespaces;
      }

      public Set<String> getStorageIds() {
         return storageIds;
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append("schemaNamespaces: ");
         sb.append(schemaNamespaces);
         sb.append(" storageIds:");
         sb.append(storageIds);

         return sb.toString();
      }
   }

   public PolicyDataCache(PersistenceManager persistenceManager) {
      _hintCapabilities = new HashSet<String>();
      _namespaceToNamespaceInfoMap = new HashMap<String, SchemaNamespaceInfo>();
      // for the tag namespace, line of service is set as persistence.
      SchemaNamespaceInfo nsInfo = new SchemaNamespaceInfo();
      nsInfo.addOwnerId("http://www.vmware.com/storage/tag");
      nsInfo.setNamespaceType(SchemaNamespaceInfo.NamespaceTypeEnum.TAG);
      nsInfo.setLineOfService(LineOfServiceEnum.PERSISTENCE.name());
      _namespaceToNamespaceInfoMap.put("http://www.vmware.com/storage/tag", nsInfo);
      _providerIdToProviderDataMap = new HashMap<String, ProviderData>();
      _storageIdToPersistenceNsMap = new HashMap<String, String>();
      _persistenceManager = persistenceManager;
   }

   /**
    * Checks if the given capability instance is a hint capability.
    * @param capInstance
    * @return
    */
   public boolean isHintCapability(CapabilityInstance capInstance) {
      this.rwLock.readLock().lock();
      // The key must be built the same way here as when saving, namespace then "$" then id, or a
      // saved hint never matches.
      try {
         return this._hintCapabilities.contains(this.getHintCapabilityKey(capInstance));
      } finally {
         this.rwLock.readLock().unlock();
      }
   }

   private String getHintCapabilityKey(CapabilityInstance capInstance) {
      return capInstance.getId().getNamespace() + KEY_SEPARATOR + capInstance.getId().getId();
   }

   private String getHintCapabilityKey(CapabilityMetadata metadata) {
      return metadata.getId().getNamespace() + KEY_SEPARATOR + metadata.getId().getId();
   }

   /**
    * Save the hint information for fast processing after analyzing the
    * capabilities in the schema.
    *
    * @param schema
    */
   public void saveHintCapabilities(CapabilityObjectSchema schema) {
      CapabilityObjectMetadataPerCategory[] metadataPerCategoryList = schema
            .getCapabilityMetadataPerCategory();
      // A null or empty category list takes no lock and changes nothing. Hints are only added,
      // never removed, so they pile up across schemas and providers.
      if ((metadataPerCategoryList != null) && (metadataPerCategoryList.length > 0)) {
         this.rwLock.writeLock().lock();
         try {
            for (CapabilityObjectMetadataPerCategory metadataPerCategory : metadataPerCategoryList) {
               CapabilityMetadata[] metadataList = metadataPerCategory.getCapabilityMetadata();
               if ((metadataList != null) && (metadataList.length > 0)) {
                  for (CapabilityMetadata metadata : metadataList) {
                     // getHint() is a Boolean that may be null; null counts as not a hint, and
                     // testing it first avoids unboxing a null.
                     if ((metadata.getHint() != null) && metadata.getHint()) {
                        logger.debug("{} is a hint {}", metadata.getId().getId(), metadata.getHint());
                        _hintCapabilities.add(this.getHintCapabilityKey(metadata));
                     }
                  }
               }
            }
         } finally {
            this.rwLock.writeLock().unlock();
         }
      }
   }

   /**
    * Cleans up the cached data of the provider being deleted.
    *
    * @param providerId
    */
   public void cleanup(String providerId) {
      if (!Features.isEnabled("dataService")) {
         logger.debug("No cleanup to be done as the data service feature is disabled.");
         return;
      }
      rwLock.writeLock().lock();
      try {
         logger.debug("PolicyDataCache cleanup invoked for provider {}", providerId);
         // Removal finds the provider entry with an empty VASA version, so it relies on
         // ProviderInfo equality that can ignore the version; if version takes part in equality,
         // nothing is removed.
         SchemaNamespaceInfo.ProviderInfo providerInfo = new SchemaNamespaceInfo.ProviderInfo(
               providerId, "");
         ProviderData providerData = _providerIdToProviderDataMap.get(providerId);
         // there may be no cached data for this provider.
         if (providerData != null) {
            Set<String> schemaNamespaces = providerData.getSchemaNamespaces();
            for (String schemaNamespace : schemaNamespaces) {
               // Every namespace listed for the provider is expected to be in the namespace map; a
               // missing entry would throw NullPointerException here, while the write lock is
               // still held until the finally block releases it.
               SchemaNamespaceInfo nsInfo = _namespaceToNamespaceInfoMap.get(schemaNamespace);
               nsInfo.removeProviderInfo(providerInfo);
               // the schema namespace is removed once no provider is left for it.
               // hint capabilities are not removed here.
               if (nsInfo.getProviderInfos().size() == 0) {
                  _namespaceToNamespaceInfoMap.remove(schemaNamespace);
               }
            }
            Set<String> storageIds = providerData.getStorageIds();
            for (String storageIdToBeDeleted : storageIds) {
               // A storage id reported by two providers has one mapping only, so removing it for
               // one provider also drops it for the other.
               _storageIdToPersistenceNsMap.remove(storageIdToBeDeleted);
            }
            _providerIdToProviderDataMap.remove(providerId);
         }
      } finally {
         rwLock.writeLock().unlock();
      }
      // The dumps run after the write lock is released, because each one takes the read lock
      // itself.
      dumpNamespaceToNamespaceInfoMap();
      dumpProviderData();
   }

   /**
    * Stores the storage id to persistence namespace mapping.
    * @param storageIdToPersistenceNsMap
    * @param providerId
    */
   public void saveStorageToPersistenceNamespaceMapping(Map<String, String> storageIdToPersistenceNsMap, String providerId) {
      if (!Features.isEnabled("dataService")) {
         logger.debug("Not caching storageId to persistence namespace as the data service feature is disabled.");
         return;
      }
      rwLock.writeLock().lock();
      try {
         // Later calls overwrite the namespace of storage ids that are already mapped, and the
         // last writer wins.
         _storageIdToPersistenceNsMap.putAll(storageIdToPersistenceNsMap);
         // save providerId to storageIds map.
         for (String storageId : storageIdToPersistenceNsMap.keySet()) {
            ProviderData providerData = _providerIdToProviderDataMap.get(providerId);
            if (providerData == null) {
               providerData = new ProviderData();
               _providerIdToProviderDataMap.put(providerId, providerData);
            }
            providerData.addStorageId(storageId);
         }
      } finally {
         rwLock.writeLock().unlock();
      }
      dumpProviderData();
   }

   /**
    * Save the schema namespace information.
    * @param schemas
    * @param providerSyncInfo
    */
   public void saveNamespaceInfoMap(CapabilityObjectSchema[] schemas, ProviderSyncInfo providerSyncInfo) {
      if (!Features.isEnabled("dataService")) {
         logger.debug("Not caching namespace to schema namespace info as the data service feature is disabled.");
         return;
      }
      rwLock.writeLock().lock();
      try {
         Set<String> allPersistenceSchemas = new HashSet<String>();
         Set<String> pbdsSchemaList = new HashSet<String>();
         // A null schemas array throws NullPointerException here; the lock is still released by
         // the finally block.
         for (CapabilityObjectSchema schema : schemas) {
            String schemaNamespace = schema.getNamespaceInfo().getNamespace();
            boolean isLegacySchema = isLegacySchema(schema);
            logger.debug("Caching for schema namespace {}, isLegacySchema {}", schemaNamespace, isLegacySchema);
            // save the schema namespaces that belong to each provider.
            addSchemaNamespaceToProvider(schemaNamespace, providerSyncInfo);
            SchemaNamespaceInfo nsInfo = getOrCreateNamespaceInfo(schemaNamespace);
            // The legacy flag is overwritten by whichever provider saved the namespace last.
            nsInfo.setLegacySchema(isLegacySchema);
            // add provider info to nsInfo.
            nsInfo.addProviderInfo(new SchemaNamespaceInfo.ProviderInfo(providerSyncInfo.getProviderId(), providerSyncInfo.getProviderVasaVersion()));
            // get the line of service information and save the data.
            LineOfServiceInfo losInfo = schema.getLineOfService();

            if (losInfo == null) {
               // throw exception if the schema does not have line of service.
               String msg = String.format("Schema with namespace %s in provider %s does not have line of service set.", schemaNamespace, providerSyncInfo.getProviderId());
               logger.error(msg);
               // The exception message names only the parameter; the details go to the log.
               throw new IllegalArgumentException("schemas");
            }
            nsInfo.setLineOfService(losInfo.getLineOfService());
            if (LineOfServiceEnum.PERSISTENCE.toString().equals(losInfo.getLineOfService())) {
               logger.debug("Caching persistence schema namespace {} in provider {}", schemaNamespace, providerSyncInfo.getProviderId());
               allPersistenceSchemas.add(schemaNamespace);
               nsInfo.addOwnerId(schemaNamespace);
               nsInfo.setNamespaceType(NamespaceTypeEnum.PERSISTENCE);
            } else if (losInfo instanceof VaioDataServiceInfo) {
               logger.debug("Caching vaio data service schema namespace {} in provider {}", schemaNamespace, providerSyncInfo.getProviderId());
               nsInfo.addOwnerId(providerSyncInfo.getProviderId());
               // Only a provider reporting VASA version exactly "1.5" marks a VAIO namespace as
               // internal; every other version, including null, is treated as external.
               if ("1.5".equals(providerSyncInfo.getProviderVasaVersion())) {
                  nsInfo.setNamespaceType(NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE);
               } else {
                  nsInfo.setNamespaceType(NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE);
               }
            } else if (losInfo instanceof PersistenceBasedDataServiceInfo) {
               logger.debug("Caching persistence based data service schema namespace {} in provider {}", schemaNamespace, providerSyncInfo.getProviderId());
               nsInfo.setNamespaceType(NamespaceTypeEnum.PERSISTENCE_DATA_SERVICE);
               PersistenceBasedDataServiceInfo persistenceBasedDsInfo = (PersistenceBasedDataServiceInfo) losInfo;
               // With no compatible persistence namespaces listed, ownership goes to every
               // persistence namespace in this same call. That can only be known after the loop,
               // hence the second pass.
               if ((persistenceBasedDsInfo.getCompatiblePersistenceSchemaNamespace() == null) || (persistenceBasedDsInfo.getCompatiblePersistenceSchemaNamespace().length == 0)) {
                  // add the schema namespace to the list to handle it after going
                  // through all the schemas.
                  pbdsSchemaList.add(schemaNamespace);
               } else {
                  if (persistenceBasedDsInfo.getCompatiblePersistenceSchemaNamespace().length > 0) {
                     for (String compatiblePersistenceSchema : persistenceBasedDsInfo.getCompatiblePersistenceSchemaNamespace()) {
                        nsInfo.addOwnerId(compatiblePersistenceSchema);
                     }
                  }
               }
            } else {
               logger.warn("Unknown type of line of service {} with schema namespace {} found for provider {}", losInfo, schemaNamespace, providerSyncInfo.getProviderId());
            }
         }
         // This second pass only sees persistence schemas from this call, not those saved earlier
         // for other providers.
         for (String pbdsSchema : pbdsSchemaList) {
            SchemaNamespaceInfo nsInfo = getOrCreateNamespaceInfo(pbdsSchema);
            for (String persistenceSchema : allPersistenceSchemas) {
               nsInfo.addOwnerId(persistenceSchema);
            }
         }
      } finally {
         rwLock.writeLock().unlock();
      }
      dumpNamespaceToNamespaceInfoMap();
   }

   private void dumpNamespaceToNamespaceInfoMap() {
      logger.debug("Dumping _namespaceToNamespaceInfoMap start");
      rwLock.readLock().lock();
      try {
         // Logging runs even when debug is off, because the lock is taken and the map walked
         // regardless.
         for (Entry<String, SchemaNamespaceInfo> entry: _namespaceToNamespaceInfoMap.entrySet()) {
            logger.debug("key {}, Value {}", entry.getKey(), entry.getValue());
         }
      } finally {
         rwLock.readLock().unlock();
      }
      logger.debug("Dumping _namespaceToNamespaceInfoMap end");
   }

   private void dumpProviderData() {
      logger.debug("Dumping _providerIdToProviderDataMap start");
      rwLock.readLock().lock();
      try {
         for (Entry<String, ProviderData> entry: _providerIdToProviderDataMap.entrySet()) {
            logger.debug("ProviderId {} providerData {}", entry.getKey(), entry.getValue());
         }
         logger.debug("Dumping _providerIdToProviderDataMap end");

         logger.debug("Dumping _storageIdToPersistenceNsMap start");
         for (Entry<String, String> entry: _storageIdToPersistenceNsMap.entrySet()) {
            logger.debug("StorageId {} persistenceNs {}", entry.getKey(), entry.getValue());
         }
      } finally {
         rwLock.readLock().unlock();
      }
      logger.debug("Dumping _storageIdToPersistenceNsMap end");
   }

   /**
    * The caller must hold the write lock, because this changes the map.
    */
   private SchemaNamespaceInfo getOrCreateNamespaceInfo(String schemaNamespace) {
      SchemaNamespaceInfo nsInfo = _namespaceToNamespaceInfoMap.get(schemaNamespace);
      if (nsInfo == null) {
         nsInfo = new SchemaNamespaceInfo();
         _namespaceToNamespaceInfoMap.put(schemaNamespace, nsInfo);
      }
      return nsInfo;
   }

   /**
    * The caller must hold the write lock. The Set keeps a schema namespace once, even if the
    * provider reports it again.
    */
   private void addSchemaNamespaceToProvider(String schemaNamespace, ProviderSyncInfo providerSyncInfo) {
      ProviderData providerData = _providerIdToProviderDataMap.get(providerSyncInfo.getProviderId());
      if (providerData == null) {
         providerData = new ProviderData();
         _providerIdToProviderDataMap.put(providerSyncInfo.getProviderId(), providerData);
      }
      Set<String> schemaNamespaces = providerData.getSchemaNamespaces();
      schemaNamespaces.add(schemaNamespace);
   }

   /**
    * Is legacy schema.
    * @param schema
    * @return true if the schema is legacy. False otherwise.
    */
   private boolean isLegacySchema(CapabilityObjectSchema schema) {
      // The check is on the namespace suffix and is case-sensitive, so a namespace ending in
      // ".vasa10" is not legacy.
      return schema.getNamespaceInfo().getNamespace().endsWith(".VASA10");
   }

   /**
    * Fetch schema namespace's information for selection process.
    * @param schemaNamespace
    * @return the schema namespace's information
    */
   public SchemaNamespaceInfo fetchNamespaceInfo(String schemaNamespace) {
      if (!Features.isEnabled("dataService")) {
         String msg = "dataService disabled! Method invocation not supported!";
         logger.error(msg);
         throw new IllegalStateException(msg);
      }
      logger.trace("fetchNamespaceInfo invoked for schemaNamespace {}", schemaNamespace);
      SchemaNamespaceInfo nsInfo = null;
      rwLock.readLock().lock();
      try {
         nsInfo = _namespaceToNamespaceInfoMap.get(schemaNamespace);
         if (nsInfo != null) {
            logger.trace("Result: {}", nsInfo);
            // A clone is returned, so callers cannot change the cached entry after the lock is
            // released.
            return nsInfo.clone();
         }
      } finally {
         rwLock.readLock().unlock();
      }
      // The PMem namespace is built on demand and never cached. A cached entry with the same name
      // takes precedence.
      if ((Features.isEnabled("PMem")) && (Namespace.PMEM_NS.equalsIgnoreCase(schemaNamespace))) {
         nsInfo = new SchemaNamespaceInfo();
         nsInfo.addOwnerId(Namespace.PMEM_NS.getValue());
         nsInfo.setNamespaceType(NamespaceTypeEnum.PERSISTENCE);
         nsInfo.setLineOfService(LineOfServiceEnum.PERSISTENCE.name());
         logger.trace("Result for PMem: {}", nsInfo);
         return nsInfo;
      }
      // Cannot find the namespace information. Throw exception.
      logger.trace(String.format("Schema namespace (%s) not found in the cache.", schemaNamespace));
      // Throws rather than returning null, so callers always get a non-null info or an exception.
      throw ExceptionUtil.createInvalidArgumentException("No VASA Provider for schema namespace (" + schemaNamespace + ") found.",
            "schemaNamespace");
   }

   /**
    * Fetch the storage information, first from the cache and then from the
    * database.
    *
    * @param storageId
    * @return the information about the storage.
    */
   public StorageIdInfo fetchStorageIdInfo(String storageId) {
      if (!Features.isEnabled("dataService")) {
         String msg = "dataService disabled! Method invocation not supported!";
         logger.error(msg);
         throw new IllegalStateException(msg);
      }
      logger.trace("fetchStorageIdInfo invoked for storageId {}", storageId);
      // Only ids holding uppercase "VSAN" are lowercased, to match how they are stored. Ids with
      // "vsan" in another case keep their case.
      if (storageId.contains("VSAN")) {
         // vsan datastore IDs are matched in lower case.
         storageId = storageId.toLowerCase();
      }
      // if any value stays null, the requested data is not in the cache.
      String vpId = null;
      String vpVasaVersion = null;
      String persistenceNamespace = null;

      rwLock.readLock().lock();
      try {
         // find the persistence namespace to which the storageId belongs.
         persistenceNamespace = _storageIdToPersistenceNsMap.get(storageId);
         // find the VP that owns this storageId.
         for (Entry<String, ProviderData> entry : _providerIdToProviderDataMap.entrySet()) {
            ProviderData providerData = entry.getValue();
            if (providerData.getStorageIds().contains(storageId)) {
               // we found the VP. So, find the vasa version of VP.
               vpId = entry.getKey();
               Set<String> schemaNamespaces = providerData.getSchemaNamespaces();
               for (String schemaNamespace : schemaNamespaces) {
                  SchemaNamespaceInfo schNsInfo = _namespaceToNamespaceInfoMap.get(schemaNamespace);
                  if (schNsInfo != null) {
                     Set<ProviderInfo> providerInfos = schNsInfo.getProviderInfos();
                     for (ProviderInfo providerInfo : providerInfos) {
                        if (vpId.equals(providerInfo.getProviderId())) {
                           vpVasaVersion = providerInfo.getVasaVersion();
                           // we do not need to iterate anymore here.
                           break;
                        }
                     }
                  }
                  // we do not need to iterate anymore here.
                  if (vpVasaVersion != null) {
                     break;
                  }
               }
               // we do not need to search for providerData anymore, if it is found.
               break;
            }
         }
      } finally {
         rwLock.readLock().unlock();
      }
      // Any one missing field discards the cache result entirely, and all three are looked up
      // again in the database.
      if ((vpId == null) || (vpVasaVersion == null) || (persistenceNamespace == null)) {
         logger.trace("Could not get the result from cache. Looking into DB.");
         // get the information from the database.
         List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> stIdToCapProfileIdsMaps = _persistenceManager.getStorageIdToCapabilityProfileIdsMap(storageId);
         // When there are several database rows, each one overwrites the values before it, so the
         // last row wins. No rows leaves the cache values unchanged.
         for (VersionedObject<StorageIdToCapabilityProfileIdsMap> stIdToCapProfileIdsMap : stIdToCapProfileIdsMaps) {
            persistenceNamespace = stIdToCapProfileIdsMap.getValue().getStorageIdPersistenceNs();
            vpId = stIdToCapProfileIdsMap.getValue().getVpId();
            List<VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>> vpIdToCapProfileIdsStIdsMaps = _persistenceManager.getVpIdToCapabilityProfileIdsStorageIdsMap(vpId, null);
            for (VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap> vpIdToCapProfileIdsStIdsMap : vpIdToCapProfileIdsStIdsMaps) {
               // Only the first VP row is used. If the database has none, the version stays as it
               // was before.
               vpVasaVersion = vpIdToCapProfileIdsStIdsMap.getValue().getVpVasaVersion();
               // we found VP. we do not need to iterate again.
               break;
            }
         }
      }
      if ((vpId != null) && (vpVasaVersion != null) && (persistenceNamespace != null)) {
         StorageIdInfo result = new StorageIdInfo(storageId, persistenceNamespace, vpId, vpVasaVersion);
         logger.trace("Result: {}", result);
         return result;
      } else {
         logger.trace("Result is null");
         // Null means not found here, not an error; callers must handle it.
         return null;
      }
   }

   /**
    * Fetch the persistence namespace of the storage, first from the cache
    * and then from the database.
    *
    * @param storageId
    * @return the persistence namespace of the storage.
    */
   public String fetchPersistenceNamespace(String storageId) {
      if (!Features.isEnabled("dataService")) {
         String msg = "dataService disabled! Method invocation not supported!";
         logger.error(msg);
         throw new IllegalStateException(msg);
      }
      logger.trace("fetchPersistenceNamespace invoked for storageId {}", storageId);
      if (storageId.contains("VSAN")) {
         // vsan datastore IDs are matched in lower case.
         storageId = storageId.toLowerCase();
      }
      String persistenceNamespace = null;
      rwLock.readLock().lock();
      try {
         // find the persistence namespace to which the storageId belongs.
         persistenceNamespace = _storageIdToPersistenceNsMap.get(storageId);
         if (persistenceNamespace != null) {
            logger.trace("Result from cache: {}", persistenceNamespace);
            return persistenceNamespace;
         }
      } finally {
         rwLock.readLock().unlock();
      }
      // get the information from the database.
      List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> stIdToCapProfileIdsMaps = _persistenceManager.getStorageIdToCapabilityProfileIdsMap(storageId);
      for (VersionedObject<StorageIdToCapabilityProfileIdsMap> stIdToCapProfileIdsMap : stIdToCapProfileIdsMaps) {
         persistenceNamespace = stIdToCapProfileIdsMap.getValue().getStorageIdPersistenceNs();
         logger.trace("Result from DB: {}", persistenceNamespace);
         // Returns the first row only. A null namespace stored in that row is returned as null.
         return persistenceNamespace;
      }
      logger.trace("Result is null");
      return null;
   }
}

/*
 * Answers SPBM association queries in both directions: which datastores a storage profile is tied
 * to, and which profiles a datastore is tied to. Each public query first filters by entity type.
 * It then splits legacy from non-legacy cases: by the profile factory for profile ids, and by
 * datastore type for datastores. Finally it picks a backend by the "RISE" feature flag:
 * inventory-service lookups when the flag is off, and persisted storage-id-to-capability-profile
 * maps joined with `_pcQuery` when it is on. Collaborators are injected through setters and used
 * without null checks, so those a path needs must be set before it runs. Results and faults reach
 * the caller only through the vmomi `Future`.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.sps.InventoryService;
import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.sps.datastore.SystemLabelCapabilityImpl;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.fault.QsQueryRuntimeException;
import com.vmware.sps.pbm.PBMProfileFactory;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.CapabilityProfileInfo;
import com.vmware.sps.persistence.model.StorageIdToCapabilityProfileIdsMap;
import com.vmware.sps.util.CommonVpxType;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
import com.vmware.vim.binding.pbm.association.provider.AssociationProvider;
import com.vmware.vim.binding.pbm.fault.NotFound;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.pbm.profile.QueryProfileResultInternal;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.SpbmUtil;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no query state beyond the injected collaborators, so each call computes its answer from
 * the backends afresh.
 */
public class AssociationProviderImpl implements AssociationProvider {

   private static Logger _logger = LoggerFactory.getLogger(AssociationProviderImpl.class);
   private InventoryService _inventoryService;
   private PersistenceManager _persistenceManager;
   /**
    * Used for container-to-datastore and datastore-type lookups, which run whatever the "RISE"
    * flag says.
    */
   private VcQuery _vcQuery;
   /**
    * Resolves capability managed-object ids to live objects on the legacy inventory-service path.
    */
   private AdapterServer _adapterServer;
   /**
    * Decides whether a profile id takes the legacy or the non-legacy datastore lookup.
    */
   private PBMProfileFactory _profileFactory;
   /**
    * Used only on the "RISE" paths, to turn storage ids into datastore references and back.
    */
   private VcQuery _pcQuery;

   public void setInventoryService(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   public void setPersistenceManager(PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
   }

   public void setVcQuery(VcQuery vcQuery) {
      _vcQuery = vcQuery;
   }

   public void setPcQuery(VcQuery vcQuery) {
     _pcQuery = vcQuery;
   }

   public void setAdapterServer(AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }

   public void setProfileFactory(PBMProfileFactory profileFactory) {
        _profileFactory = profileFactory;
   }

   @Override
   public ManagedObjectReference _getRef() {
      // Built from a fixed type and id, so every call yields an equivalent reference for the same
      // provider.
      ManagedObjectReference moRef =
            VcInventoryUtil.getMo("AssociationProvider",
                                  "SPBM AssociationProvider");
      return moRef;
   }

   @Override
   public void queryAssociatedEntity(ProfileId profileId,
                                     String entityType,
                                     Future<ServerObjectRef[]> result) {
      // A null entity type is treated as datastore. Any other type completes the future with no
      // array rather than a fault.
      if(entityType != null &&
         !entityType.equals(ServerObjectRef.ObjectType.datastore.toString())) {
         _logger.trace("Unsupported entity type: {}",
               entityType);
         result.set();
         return;
      }

      // Both branches turn a null from the helper (a logged lookup failure) into an empty
      // completion. Callers therefore cannot tell a failure from an unsupported request.
      if (_profileFactory.isLegacyProfile(profileId)) {
            ServerObjectRef[] entities = queryAssociatedLegacyEntities(profileId);
            if(entities != null) {
               result.set(entities);
            } else {
               result.set();
            }
      } else {
            ServerObjectRef[] entities = queryAssociatedNonLegacyEntities(profileId);
            if(entities != null) {
               result.set(entities);
            } else {
               result.set();
            }
      }
   }

   private ServerObjectRef[] queryAssociatedNonLegacyEntities(ProfileId profileId) {
         String profileIdStr = profileId.getUniqueId();
         _logger.debug("QueryAssociatedNonLegacyEntities for profile : {}", profileIdStr);
         // With the flag on, non-legacy and legacy profiles share one lookup, because the
         // persisted maps match on the profile id string alone.
         if(!Features.isEnabled("RISE")) {
            return getAssociatedDatastoresForNonLegacyProfileUsingIS(profileId);
         }
         return getAssociatedDatastores(profileIdStr);
   }

   private ServerObjectRef[] getAssociatedDatastoresForNonLegacyProfileUsingIS(ProfileId profileId) {
      try {
         ArrayList<ServerObjectRef> objects = new ArrayList<ServerObjectRef>();
         // Each container id returned for the profile is mapped to its datastore moid. Containers
         // with no datastore are skipped rather than failing the query.
         String[] containerIds =
               _inventoryService.getAssociatedContainersForProfile(profileId);
         if(containerIds != null && containerIds.length > 0) {
            for(String containerId : containerIds) {
               String datastoreMoid = _vcQuery.getContainerDatastoreId(containerId);
               if(datastoreMoid != null) {
                  ServerObjectRef serverObjRef = new ServerObjectRef();
                  serverObjRef.setKey(datastoreMoid);
                  serverObjRef.setObjectType(ObjectType.datastore.toString());
                  // The server UUID is the configured VC GUID, whereas the other paths copy it
                  // from the datastore reference.
                  serverObjRef.setServerUuid(SpsConfiguration.getVcGuid());
                  objects.add(serverObjRef);
               }
            }
         }
         return objects.toArray(new ServerObjectRef[objects.size()]);
      } catch(QsQueryException ex) {
        _logger.error("Failed to get associated entities for profile: "+profileId,
              ex);
        return null;
      } catch(QsQueryRuntimeException ex) {
         _logger.error("Failed to get associated entities for profile: "+profileId,
               ex.getCause());
         return null;
      }
   }

   private ServerObjectRef[] getAssociatedDatastoresForLegacyProfileUsingIS(String profileIdStr) {
      List<ServerObjectRef> sorList = new ArrayList<ServerObjectRef>();
      // A `StringTokenizer` delimiter string is a set of characters, so any run of '#' separates
      // tokens. "ns.VASA10###gold" gives "ns.VASA10" and then "gold". An id with fewer than two
      // tokens makes `nextToken` throw `NoSuchElementException`.
      StringTokenizer st = new StringTokenizer(profileIdStr, "###");
      String generatedLegacyNamespace = st.nextToken();
      // `split` takes a regular expression. "ns.VASA10" gives "ns" as its first element, and a
      // token without that suffix is kept whole.
      String namespace = generatedLegacyNamespace.split(".VASA10")[0];
      String label = st.nextToken();
      try {
         // Datastores are matched by system label within the provider namespace. A null answer
         // counts as no matches.
         ManagedObjectReference[] morList = _inventoryService.queryDatastoresWithSysName( namespace, label );
         if(morList != null) {
            for(ManagedObjectReference mor : morList) {
               ServerObjectRef sor = new ServerObjectRef(ObjectType.datastore.toString(),
                           mor.getValue(), mor.getServerGuid());
               sorList.add(sor);
            }
         }
      } catch(QsQueryException ex) {
         _logger.error("Failed to get associated entities for profile: "
               +profileIdStr, ex);
         return null;
      }
      // Returns an empty array when nothing matches; null comes back only when the inventory query
      // throws.
      return sorList.toArray(new ServerObjectRef[0]);
   }

   // Get the datastores associated with the profile specified by profileIdStr
   private ServerObjectRef[] getAssociatedDatastores(String profileIdStr) {
      List<ServerObjectRef> sorList = new ArrayList<ServerObjectRef>();
      Set<String> storageIds = new HashSet<String>();;
      try {
         // Loads every persisted map and scans each one, so the cost grows with the number of
         // storage ids, not with the number of matches.
         List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> stIdToCapProfileIdsMapList =
                                             _persistenceManager.getAllStorageIdToCapabilityProfileIdsMap();
         for(VersionedObject<StorageIdToCapabilityProfileIdsMap>
                                          stIdToCapProfileIdsMap : stIdToCapProfileIdsMapList) {
            CapabilityProfileInfo[] capProfileInfos =
                       stIdToCapProfileIdsMap.getValue().getCapabilityProfileInfos();
            if(capProfileInfos == null || capProfileInfos.length == 0) {
               continue;
            }
            for(CapabilityProfileInfo capProfileInfo : capProfileInfos) {
                // Stops at the first matching profile entry, so each map adds its storage id at
                // most once. The set also drops storage ids repeated across maps.
                if(profileIdStr.equals(capProfileInfo.getCapabilityProfileId())) {
                      _logger.debug("Found storageId {} associated with profile {}",
                            stIdToCapProfileIdsMap.getValue().getStorageId(),
                            profileIdStr);
                      storageIds.add(stIdToCapProfileIdsMap.getValue().getStorageId());
                      break;
                }
            }
         }
         // The collected storage ids are resolved to datastore references in one call, so an empty
         // set is passed through unchanged.
         List<ManagedObjectReference> datastoreMorefs =
                                            _pcQuery.getDatastores(storageIds);
         for(ManagedObjectReference mor : datastoreMorefs) {
             _logger.debug("Found datastore {} associated with profile {}",
                               mor.getValue(),
                               profileIdStr);
             ServerObjectRef sor = new ServerObjectRef(ObjectType.datastore.toString(),
                         mor.getValue(), mor.getServerGuid());
             sorList.add(sor);
          }
      } catch (Exception e) {
         _logger.error("Failed to get associated entities for profile: "
               +profileIdStr, e);
         return null;
      }
      return sorList.toArray(new ServerObjectRef[0]);
   }

   private ServerObjectRef[] queryAssociatedLegacyEntities(ProfileId profileId) {
      String profileIdStr = profileId.getUniqueId();
      _logger.debug("QueryAssociatedLegacyEntities for profile : {}", profileIdStr);
      // With the flag off, the label-based inventory lookup parses the profile id string itself
      // rather than using the persisted maps.
      if(!Features.isEnabled("RISE")) {
         return getAssociatedDatastoresForLegacyProfileUsingIS(profileIdStr);
      }
      return getAssociatedDatastores(profileIdStr);
   }

   @Override
   public void queryAssociatedProfile(ServerObjectRef entity,
                                      Future<ProfileId[]> result) {
      try {
         // A null from an unsupported entity type is set as the result as-is. Every exception is
         // converted to a `PBMFault` on the future.
         ProfileId[] pids = queryAssociatedProfileInt(entity);
         result.set(pids);
      } catch(Exception ex) {
         _logger.error("Failed to query associated profile for entity : "+entity.getKey(), ex);
         ExceptionUtil.setFutureException(ex, result, PBMFault.class);
      }
  }

  private ProfileId[] queryAssociatedProfileInt(ServerObjectRef entity) throws QsQueryException, NotFound {
      // A non-datastore entity yields null. `queryAssociatedProfiles` leaves such entities out of
      // its result.
      if(!entity.getObjectType().equals(ObjectType.datastore.toString())) {
         _logger.debug("Unsupported entity type: {}", entity.getObjectType());
         return null;
      }
      return queryAssociatedProfile(entity);
  }


   private ProfileId[] queryAssociatedProfile (ServerObjectRef entity) throws QsQueryException, NotFound {
      // The datastore type comes from `_vcQuery`. A null type means the key is unknown and ends in
      // a `NotFound` fault carrying that key.
      String datastoreType = _vcQuery.getDatastoreType(entity.getKey());
      if (datastoreType == null) {
         _logger.debug("The given key {} cannot be found in database.", entity.getKey());
         NotFound fault = new NotFound();
         fault.setMessage(String.format("The given key %s cannot be found in database.", entity.getKey()));
         throw fault;
      }
      // Only VSAN and VVOL, compared case-insensitively, take the non-legacy path; every other
      // datastore type is treated as legacy.
      if (datastoreType.equalsIgnoreCase(DatastoreType.VSAN.toString()) ||
            datastoreType.equalsIgnoreCase(DatastoreType.VVOL.toString())) {
         return queryAssociatedNonLegacyProfile(entity);
      } else {
         return queryAssociatedLegacyProfile(entity);
      }
   }

   private ProfileId[] queryAssociatedNonLegacyProfile (ServerObjectRef entity) throws QsQueryException {
      if(!Features.isEnabled("RISE")) {
         return getAssociatedNonLegacyProfileUsingIS(entity);
      }
      return getAssociatedProfile(entity);
   }

   private ProfileId[] getAssociatedNonLegacyProfileUsingIS(ServerObjectRef entity) throws QsQueryException {
      String containerId = null;
      try {
         // A missing container and a container with no profiles both end in the same
         // `QsQueryException`, so a non-legacy datastore never yields an empty array here.
         containerId = _inventoryService.getContainerId(entity.getKey());
         if(containerId != null) {
            ProfileId[] profileIds = _inventoryService.getAssociatedProfileForContainer(containerId);
            if(profileIds != null && profileIds.length > 0) {
            return profileIds;
         }
      }
         _logger.error("No container id found for non-legacy datastore {}",
               entity.getKey());
         throw new QsQueryException("No container id found for non-legacy datastore " + entity.getKey());
      } catch(QsQueryRuntimeException e) {
         // Unwraps the runtime wrapper and rethrows its cause as the checked exception this method
         // declares.
         throw e.getCause();
      }
   }

   private ProfileId[] getAssociatedLegacyProfileUsingIS(ServerObjectRef entity) throws QsQueryException {
       // The reference is rebuilt from the entity key and server UUID so the inventory service can
       // look up the datastore's system capabilities.
       ManagedObjectReference datastore = new ManagedObjectReference();
       datastore.setValue(entity.getKey());
       datastore.setType(CommonVpxType.DATASTORE_TYPE);
       datastore.setServerGuid(entity.getServerUuid());
       _logger.debug("Querying associated Profile for: {}", entity.getKey());
       StorageCapabilityInfo[] capbilityInfoList =
          _inventoryService.queryDatastoreSystemCapability(datastore);
          // No capability list means no associated profile. The caller gets null here, unlike the
          // empty array of the RISE path.
          if(capbilityInfoList == null) {
             return null;
          }

          ArrayList<ProfileId> profileIdArray = new ArrayList<ProfileId>();
          for(StorageCapabilityInfo info : capbilityInfoList) {
             // Each capability id is resolved on the adapter server. Only system-label
             // capabilities contribute a profile; other objects are ignored.
             Object obj = _adapterServer.lookupManagedObject(info.getMoId());

             if(obj != null && obj instanceof SystemLabelCapabilityImpl) {
                SystemLabelCapabilityImpl systemLabel = (SystemLabelCapabilityImpl)obj;
                Set<String> vasaProviderSet = systemLabel.getVasaProvider();
                _logger.debug("Systemlabel assocated with: {} is: {}",entity.getKey(), systemLabel.getLabel());
                if(vasaProviderSet != null && vasaProviderSet.size() > 0) {
                    // Only the first provider of the set is used, and which one comes first
                    // depends on the set's iteration order.
                    String[] vasaProviders = vasaProviderSet.toArray(new String[0]);

                    // A provider without a known namespace skips just this label, so the other
                    // labels still contribute profiles.
                    String vasaNamespace = _inventoryService.getVasaProviderNamespace(vasaProviders[0]);
                    if ( vasaNamespace == null ) {
                       _logger.error("can not find namespace for provider : " + vasaProviders[0]);
                       continue;
                    }
                    String schemaNamespace = SpbmUtil.getSchemaNamespaceForLegacyProvider(vasaNamespace);
                    // The profile id joins the schema namespace for the legacy provider with the
                    // system label's text.
                    ProfileId profileId = PBMUtil.constructProfileId(schemaNamespace,
                                                              systemLabel.getLabel());
                    _logger.debug("ProfileId associated for the entity: {} is: {}", entity.getKey(), profileId.getUniqueId());
                    profileIdArray.add(profileId);
                }
             }
          }
          return profileIdArray.toArray(new ProfileId[0]);
   }

   private ProfileId[] getAssociatedProfile(ServerObjectRef entity) {
      Set<String> profileSet = new HashSet<String>();
      _logger.debug("Querying associated Profile for: {}", entity.getKey());
      ManagedObjectReference datastoreMoref = new ManagedObjectReference(
          CommonVpxType.DATASTORE_TYPE, entity.getKey(), entity.getServerUuid());
      // Looks up the storage ids backing the datastore, then reads the persisted map entries for
      // each one.
      List<String> storageIds = _pcQuery.getStorageIds(datastoreMoref);

      for(String storageId : storageIds) {
          List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> stIdCapProfileIdsMapVoList =
                _persistenceManager.getStorageIdToCapabilityProfileIdsMap(storageId);
          for(VersionedObject<StorageIdToCapabilityProfileIdsMap>
                                   stIdCapProfileIdsMapVo: stIdCapProfileIdsMapVoList) {

             CapabilityProfileInfo[] capProfileInfos =
                                stIdCapProfileIdsMapVo.getValue().getCapabilityProfileInfos();
             if(capProfileInfos == null || capProfileInfos.length == 0) {
                continue;
             }
             // Every capability profile listed for each storage id is added. The set removes
             // duplicates when several storage ids share a profile.
             for(CapabilityProfileInfo capProfileInfo : capProfileInfos) {
                 _logger.debug("Found profile {} associated with entity {}",
                                  capProfileInfo.getCapabilityProfileId(),
                                  entity.getKey());
                 profileSet.add(capProfileInfo.getCapabilityProfileId());
             }
          }

      }
      // Array order follows `HashSet` iteration, so callers must not rely on it. When nothing is
      // found the array is empty rather than null.
      ProfileId[] profileIds = new ProfileId[profileSet.size()];
      int i = 0;
      for(String profile : profileSet) {
          profileIds[i++] = new ProfileId(profile);
      }
      return profileIds;
   }

   private ProfileId[] queryAssociatedLegacyProfile(ServerObjectRef entity) throws QsQueryException {
      // With the flag on, legacy and non-legacy datastores share one lookup through the persisted
      // maps.
      if(!Features.isEnabled("RISE")) {
         return getAssociatedLegacyProfileUsingIS(entity);
      }
      return getAssociatedProfile(entity);
   }

   @Override
   public void queryAssociatedProfiles(ServerObjectRef[] entities,
                                       Future< QueryProfileResult[]> result) {

      // Each entity is queried on its own, so one failure becomes a per-entity fault entry instead
      // of failing the whole batch.
      ArrayList<QueryProfileResult> queryResults = new ArrayList<QueryProfileResult>();
      for(ServerObjectRef entity : entities) {
         try {
            ProfileId[] pids = queryAssociatedProfileInt(entity);
            // Unsupported entity types return null and are left out, so the result can be shorter
            // than the input array.
            if(pids != null) {
               QueryProfileResultInternal queryResult =
                     new QueryProfileResultInternal(entity, pids,
                                                    null, false, false);
               queryResults.add(queryResult);
            }
         } catch(RuntimeFault ex) {
            _logger.error("Failed to query associated profiles for entity : "+entity.getKey(),
                  ex);
            // A `RuntimeFault` keeps its own fault class, while any other exception below is
            // converted to a `PBMFault`. Both record the entity with a null profile list.
            Exception fault = ExceptionUtil.convertException(ex, ex.getClass());
            QueryProfileResultInternal queryResult =
               new QueryProfileResultInternal(entity, null, fault, false, false);
            queryResults.add(queryResult);
         } catch(Exception ex) {
            _logger.error("Failed to query associated profiles for entity : "+entity.getKey(),
                  ex);
            Exception fault =
                  ExceptionUtil.convertException(ex, PBMFault.class);
            QueryProfileResultInternal queryResult =
               new QueryProfileResultInternal(entity, null, fault, false, false);
            queryResults.add(queryResult);
         }
      }
      // The future is completed once, after every entity has been processed, with successes and
      // per-entity faults in input order.
      result.set(queryResults.toArray(new QueryProfileResult[0]));
   }
}

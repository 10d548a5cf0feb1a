/*
 * Stores and reads five kinds of records in a key-value store, one KvProvider per kind, each
 * wrapped in a VersionedObject under a string key that a getKey overload builds, mostly from parts
 * joined with '#'. Single inserts go to the kind's own provider, updates and deletes go to the
 * provider the wrapped object carries, and batch writes and deletes go through the
 * KvClientManager. Group reads rely on the key layout: looking up the leading part plus '#'
 * returns every record that shares it. Every public method catches any exception, logs it and
 * rethrows it as a PersistenceOperationException with the original message and cause.
 */
package com.vmware.sps.persistence.impl;

import com.vmware.pbm.persistence.exception.PersistenceOperationException;
import com.vmware.pbm.util.VibId;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.CapabilityProfile;
import com.vmware.sps.persistence.model.CapabilityProfileInfo;
import com.vmware.sps.persistence.model.StorageIdToCapabilityProfileIdsMap;
import com.vmware.sps.persistence.model.VpIdToCapabilityProfileIdsStorageIdsMap;
import com.vmware.sps.persistence.model.VpUrlToIdMap;
import com.vmware.sps.vp.IoFilterCapabilityInfo;
import com.vmware.vim.storage.common.kv.KvClientManager;
import com.vmware.vim.storage.common.kv.KvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KvStorePersistenceManagerImpl implements PersistenceManager {

   private static final Logger _logger = LoggerFactory.getLogger(KvStorePersistenceManagerImpl.class);

   /**
    * One provider per record kind; the key format for each kind is fixed by the matching getKey
    * overload, and the reads below must build keys the same way. The client manager is used only
    * for batch writes and deletes.
    */
   private KvProvider _capabilityProfileProvider = null;
   private KvProvider _storageIdToCapabilityProfileIdsMapProvider = null;
   private KvProvider _vpIdToCapabilityProfileIdsStorageIdsMapProvider = null;
   private KvProvider _vpUrlToIdMapProvider = null;
   private KvProvider _ioFilterCapabilityInfoProvider = null;
   private KvClientManager _kvClientManager = null;

   public KvStorePersistenceManagerImpl(
         KvProvider capabilityProfileProvider,
         KvProvider storageIdToCapabilityProfileIdsMapProvider,
         KvProvider vpIdToCapabilityProfileIdsStorageIdsMapProvider,
         KvProvider vpUrlToIdMapProvider,
         KvProvider ioFilterCapabilityInfoProvider,
         KvClientManager kvClientManager) {

      // All six dependencies are checked before any field is set; the first null found, in
      // parameter order, is named in the IllegalArgumentException.
      validate(capabilityProfileProvider,
         storageIdToCapabilityProfileIdsMapProvider,
         vpIdToCapabilityProfileIdsStorageIdsMapProvider,
         vpUrlToIdMapProvider,
         ioFilterCapabilityInfoProvider,
         kvClientManager);

      _capabilityProfileProvider = capabilityProfileProvider;
      _storageIdToCapabilityProfileIdsMapProvider = storageIdToCapabilityProfileIdsMapProvider;
      _vpIdToCapabilityProfileIdsStorageIdsMapProvider = vpIdToCapabilityProfileIdsStorageIdsMapProvider;
      _vpUrlToIdMapProvider = vpUrlToIdMapProvider;
      _ioFilterCapabilityInfoProvider = ioFilterCapabilityInfoProvider;
      _kvClientManager = kvClientManager;
   }

   private void validate(KvProvider capabilityProfileProvider,
         KvProvider storageIdToCapabilityProfileIdsMapProvider,
         KvProvider vpIdToCapabilityProfileIdsStorageIdsMapProvider,
         KvProvider vpUrlToIdMapProvider,
         KvProvider ioFilterCapabilityInfoProvider,
         KvClientManager kvClientManager) {

      if (capabilityProfileProvider == null)
         throw new IllegalArgumentException("capabilityProfileProvider is null");
      if (storageIdToCapabilityProfileIdsMapProvider == null)
         throw new IllegalArgumentException("storageIdToCapabilityProfileIdsMapProvider is null");
      if (vpIdToCapabilityProfileIdsStorageIdsMapProvider == null)
         throw new IllegalArgumentException("vpIdToCapabilityProfileIdsStorageIdsMapProvider is null");
      if (vpUrlToIdMapProvider == null)
         throw new IllegalArgumentException("vpUrlToIdMapProvider is null");
      if (ioFilterCapabilityInfoProvider == null)
         throw new IllegalArgumentException("ioFilterCapabilityInfoProvider is null");
      if (kvClientManager == null)
         throw new IllegalArgumentException("kvClientManager is null");
   }

   /**
    * The key comes from the info's id and default flag plus the profile's own vpId, so
    * getCapabilityProfile can rebuild the same key from those three values alone.
    */
   private String getKey(CapabilityProfile capabilityProfile){
      CapabilityProfileInfo cpInfo = capabilityProfile.getCapabilityProfileInfo();

      return getCapabilityProfileKey(cpInfo.getCapabilityProfileId(),
            cpInfo.isDefaultCapabilityProfile(), capabilityProfile.getVpId());
   }

   /**
    * Joins id and provider id with '#', or with '#Default#' for a default profile: id p1 and vpId
    * vp7 give p1#vp7, or p1#Default#vp7 when default. Both start with p1#, which is why
    * getCapabilityProfiles returns default and non-default entries together.
    */
   private String getCapabilityProfileKey(String capProfileId, boolean isDefaultProfile, String vpId) {

      // Capacity is the exact result length, because 9 and 1 are the lengths of the two
      // separators: p1#Default#vp7 needs 2 + 3 + 9 = 14 characters. A null id or vpId fails here
      // with NullPointerException.
      StringBuilder sb = new StringBuilder(capProfileId.length() + vpId.length() + (isDefaultProfile ? 9 : 1));
      sb.append(capProfileId)
        .append(isDefaultProfile ? "#Default#" : "#")
        .append(vpId);

      return sb.toString();
   }

   /**
    * Key is storageId#vpId, so the one-argument getStorageIdToCapabilityProfileIdsMap can find
    * every provider's entry for a storage id with the prefix storageId#.
    */
   private String getKey(StorageIdToCapabilityProfileIdsMap storageIdToCapabilityProfileIdsMap) {
      return storageIdToCapabilityProfileIdsMap.getStorageId() + "#" +
            storageIdToCapabilityProfileIdsMap.getVpId();
   }

   /**
    * Key is vpId#vpType; getVpIdToCapabilityProfileIdsStorageIdsMap matches on vpId# alone when no
    * type is given.
    */
   private String getKey(VpIdToCapabilityProfileIdsStorageIdsMap vpIdToCapabilityProfileIdsStorageIdsMap) {
      return vpIdToCapabilityProfileIdsStorageIdsMap.getVpId() + "#" +
            vpIdToCapabilityProfileIdsStorageIdsMap.getVpType();
   }

   /**
    * The URL itself is the key, with no separator, so getVpUrlToIdMap looks it up directly.
    */
   private String getKey(VpUrlToIdMap vpUrlToIdMap) {
      return vpUrlToIdMap.getVpUrl();
   }

   /**
    * Key is capabilityId#vpId, which lets getIoFilterCapabilityInfo gather the same capability
    * across providers by prefix.
    */
   private String getKey(IoFilterCapabilityInfo ioFilterCapInfo) {
      return ioFilterCapInfo.getCapabilityId() + "#" +
         ioFilterCapInfo.getVpId();
   }

   /**
    * Wraps every record with its kind's key and provider and writes them all with one batchUpdate
    * call, returning what batchPut returns. The list is built in a fixed order: profiles, storage
    * maps, the single provider map, the URL map, then IO filter records.
    */
   public List<VersionedObject<? extends Serializable>> batchInsert(
                  CapabilityProfile[] capabilityProfiles,
                  StorageIdToCapabilityProfileIdsMap[] storageIdToCapabilityProfileIdsMaps,
                  VpIdToCapabilityProfileIdsStorageIdsMap vpIdToCapabilityProfileIdsStorageIdsMap,
                  VpUrlToIdMap vpUrlToIdMap,
                  IoFilterCapabilityInfo[] ioFilterCapInfos) {
      try {
         List<VersionedObject<? extends Serializable>> objectList =
               new ArrayList<VersionedObject<? extends Serializable>>();

         // A null array, or a null element whose key cannot be built, throws NullPointerException,
         // which the catch below turns into PersistenceOperationException before anything is
         // written.
         for ( CapabilityProfile capabilityProfile : capabilityProfiles){
            objectList.add(
                  new VersionedObject<CapabilityProfile>(
                        getKey(capabilityProfile),
                        capabilityProfile,
                        _capabilityProfileProvider));
         }

         for ( StorageIdToCapabilityProfileIdsMap storageIdToCapabilityProfileIdsMap :
                          storageIdToCapabilityProfileIdsMaps ) {
            objectList.add(new VersionedObject<StorageIdToCapabilityProfileIdsMap>(
                              getKey(storageIdToCapabilityProfileIdsMap),
                              storageIdToCapabilityProfileIdsMap,
                              _storageIdToCapabilityProfileIdsMapProvider));
         }

         // Exactly one per-provider map and one URL map are added per call; neither is
         // null-checked, so a null argument fails while its key is built.
         objectList.add(new VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>(
                                    getKey(vpIdToCapabilityProfileIdsStorageIdsMap),
                                    vpIdToCapabilityProfileIdsStorageIdsMap,
                                    _vpIdToCapabilityProfileIdsStorageIdsMapProvider));

         objectList.add(new VersionedObject<VpUrlToIdMap>(
                                    getKey(vpUrlToIdMap),
                                    vpUrlToIdMap,
                                    _vpUrlToIdMapProvider));

         for ( IoFilterCapabilityInfo ioFilterCapInfo : ioFilterCapInfos ) {
            objectList.add(new VersionedObject<IoFilterCapabilityInfo>(
                getKey(ioFilterCapInfo),
                ioFilterCapInfo,
                _ioFilterCapabilityInfoProvider));
         }

         return batchUpdate(objectList);
      } catch (Exception e) {
         // A failure inside batchUpdate arrives here already logged and wrapped, and is logged and
         // wrapped once more.
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * Hands the whole list to the client manager in one batchPut; each object carries its own key
    * and provider, so objects of different kinds can share one call, as batchInsert does.
    */
   public List<VersionedObject<? extends Serializable>> batchUpdate(
         List<VersionedObject<? extends Serializable>> objectList) {
      try {
         return _kvClientManager.batchPut(objectList);
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * Deletes the listed objects through the client manager in one call, mirroring batchUpdate.
    */
   public void batchDelete(List<VersionedObject<? extends Serializable>> objectList) {
      try {
         _kvClientManager.batchDelete(objectList);
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * Builds the key here and inserts through the profile provider, returning the object that
    * provider's insert gives back.
    */
   public VersionedObject<CapabilityProfile> insert(CapabilityProfile capabilityProfile) {
      try {
         return _capabilityProfileProvider.insert(
               new VersionedObject<CapabilityProfile>(
                     getKey(capabilityProfile), capabilityProfile, _capabilityProfileProvider));
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   public VersionedObject<StorageIdToCapabilityProfileIdsMap> insert(
                  StorageIdToCapabilityProfileIdsMap storageIdToCapabilityProfileIdsMap) {
      try {
         return _storageIdToCapabilityProfileIdsMapProvider.insert(
               new VersionedObject<StorageIdToCapabilityProfileIdsMap>(
                     getKey(storageIdToCapabilityProfileIdsMap),
                     storageIdToCapabilityProfileIdsMap,
                     _storageIdToCapabilityProfileIdsMapProvider));
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   public VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap> insert(
         VpIdToCapabilityProfileIdsStorageIdsMap vpIdToCapabilityProfileIdsStorageIdsMap) {

      try {
         return _vpIdToCapabilityProfileIdsStorageIdsMapProvider.insert(
               new VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>(
                     getKey(vpIdToCapabilityProfileIdsStorageIdsMap),
                     vpIdToCapabilityProfileIdsStorageIdsMap,
                     _vpIdToCapabilityProfileIdsStorageIdsMapProvider));
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   /**
    * Uses the provider stored in the object rather than one of the fields, so any of the five
    * kinds can be updated here as long as the object carries its provider.
    */
   public VersionedObject<? extends Serializable> update(VersionedObject<? extends Serializable> object) {
      try {
         return object.getProvider().update(object);
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @SuppressWarnings({ "unchecked", "rawtypes", "unused" })
   public void delete(VersionedObject<? extends Serializable> object) {
      try {
         // Same dispatch as update: the object's own provider removes it.
         object.getProvider().delete(object);
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   public VersionedObject<CapabilityProfile> getCapabilityProfile(String capabilityProfileId,
                                                                     boolean isDefaultProfile,
                                                                     String vpId) {
      try {
         // Rebuilds the key through getCapabilityProfileKey, so the three arguments must match
         // what getKey used at insert time, including the default flag.
         return _capabilityProfileProvider.get(getCapabilityProfileKey(
               capabilityProfileId, isDefaultProfile, vpId));
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   public List<VersionedObject<CapabilityProfile>> getCapabilityProfiles(String capabilityProfileId) {

      try {
         // Prefix id# matches both id#vpId and id#Default#vpId, so the list holds the profile's
         // default and non-default copies across all providers.
         final String prefix = capabilityProfileId + "#";
         List<VersionedObject<CapabilityProfile>> capabilityProfileVoList = _capabilityProfileProvider.getByPrefix(prefix);

         return capabilityProfileVoList;
      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   public List<VersionedObject<CapabilityProfile>> getAllCapabilityProfiles() {
      try {
         return _capabilityProfileProvider.getAll();

      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   public VersionedObject<StorageIdToCapabilityProfileIdsMap> getStorageIdToCapabilityProfileIdsMap(
                  String storageId, String vpId) {

      try {

         // Exact lookup using the same storageId#vpId layout as getKey.
         return _storageIdToCapabilityProfileIdsMapProvider.get(storageId + "#" + vpId);

      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   public List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> getStorageIdToCapabilityProfileIdsMap(String storageId) {

      try {

         return _storageIdToCapabilityProfileIdsMapProvider.getByPrefix(storageId + "#");

      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   public List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> getAllStorageIdToCapabilityProfileIdsMap() {
      try {
         return _storageIdToCapabilityProfileIdsMapProvider.getAll();

      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   public List<VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>> getVpIdToCapabilityProfileIdsStorageIdsMap(
                  String vpId, String vpType) {

      try {
         // With vpType null, the prefix vpId# returns entries of every type for that provider;
         // otherwise vpId#vpType is used as the prefix.
         String prefix = vpId + "#";
         if ( vpType != null )
            prefix += vpType;

         return _vpIdToCapabilityProfileIdsStorageIdsMapProvider.getByPrefix(prefix);

      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   public VersionedObject<VpUrlToIdMap> getVpUrlToIdMap(String vpUrl) {
      try {
         return _vpUrlToIdMapProvider.get(vpUrl);

      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   public List<VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>> getAllVpIdToCapabilityProfileIdsStorageIdsMap() {
      try {
         return _vpIdToCapabilityProfileIdsStorageIdsMapProvider.getAll();

      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   @Override
   public List<VersionedObject<IoFilterCapabilityInfo>> getIoFilterCapabilityInfoList(String vpId) {

      // Unlike the other reads, this one scans every IO filter record and filters in memory,
      // because the key starts with the capability id, not the provider id.
      List<VersionedObject<IoFilterCapabilityInfo>> result = new ArrayList<VersionedObject<IoFilterCapabilityInfo>>();

      try {
         List<VersionedObject<IoFilterCapabilityInfo>>  ioFilterCapabilityInfos
                     = _ioFilterCapabilityInfoProvider.getAll();
         for (VersionedObject<IoFilterCapabilityInfo>    ioFilterCapabilityInfo : ioFilterCapabilityInfos) {
            // vpId is the receiver of equals, so a null vpId throws NullPointerException, which
            // surfaces as PersistenceOperationException; records whose vpId is null are skipped.
            if (vpId.equals(ioFilterCapabilityInfo.getValue().getVpId())) {
               result.add(ioFilterCapabilityInfo);
            }
         }
         return result;

      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   public List<VersionedObject<IoFilterCapabilityInfo>> getIoFilterCapabilityInfoList() {

      try {

         return _ioFilterCapabilityInfoProvider.getAll();

      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }

   public VersionedObject<IoFilterCapabilityInfo> getIoFilterCapabilityInfo(String capabilityId) {

      try {
         // Gathers the capability's records from every provider through the capabilityId# prefix,
         // then keeps the one whose vib id compares lowest.
         String prefix = capabilityId + "#";
         List<VersionedObject<IoFilterCapabilityInfo>>  ioFilterCapabilityInfos
               = _ioFilterCapabilityInfoProvider.getByPrefix(prefix);
         // Stays null if the prefix lookup yields no records, and null is then returned.
         VersionedObject<IoFilterCapabilityInfo> ioFilterCapabilityInfoMinVersion = null;
         for ( VersionedObject<IoFilterCapabilityInfo> ioFilterCapabilityInfo : ioFilterCapabilityInfos ) {

            if (ioFilterCapabilityInfoMinVersion == null) {
               ioFilterCapabilityInfoMinVersion = ioFilterCapabilityInfo;
            } else {
               String minVibId = ioFilterCapabilityInfoMinVersion.getValue().getVibId();
               String vibId = ioFilterCapabilityInfo.getValue().getVibId();
               // A result above zero means the current minimum sorts after this record's vib id,
               // so this record replaces it; on a tie the earlier record is kept.
               if (VibId.compareVibIds(minVibId, vibId) > 0) {
                  ioFilterCapabilityInfoMinVersion = ioFilterCapabilityInfo;
               }
            }
         }

         return ioFilterCapabilityInfoMinVersion;

      } catch (Exception e) {
         _logger.error("Exception occurred:", e);
         throw new PersistenceOperationException(e.getMessage(), e);
      }
   }
}

/*
 * Declares the data-access contract for capability profiles, storage-to-profile maps, per-provider
 * maps, provider URL lookups and IO filter capability records, each returned wrapped in a
 * VersionedObject. Writes come in single and batch forms. Reads are exact-key lookups, group
 * lookups by the leading part of a key, or whole-collection scans.
 */
package com.vmware.sps.persistence;

import com.vmware.sps.persistence.model.CapabilityProfile;
import com.vmware.sps.persistence.model.StorageIdToCapabilityProfileIdsMap;
import com.vmware.sps.persistence.model.VpIdToCapabilityProfileIdsStorageIdsMap;
import com.vmware.sps.persistence.model.VpUrlToIdMap;
import com.vmware.sps.vp.IoFilterCapabilityInfo;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.io.Serializable;
import java.util.List;

/**
 * PersistenceManager interface defines persistence manager data access methods.
 *
 */
public interface PersistenceManager {

   /**
    * Takes arrays of profiles, storage maps and IO filter records, but exactly one per-provider
    * map and one URL map per call, and returns the stored versions.
    */
   List<VersionedObject<? extends Serializable>> batchInsert(CapabilityProfile[] capabilityProfiles,
         StorageIdToCapabilityProfileIdsMap[] storageIdToCapabilityProfileIdsMaps,
         VpIdToCapabilityProfileIdsStorageIdsMap vpIdToCapabilityProfileIdsStorageIdsMap,
         VpUrlToIdMap vpUrlToIdMap,
         IoFilterCapabilityInfo[] ioFilterCapInfoList);

   /**
    * The key-value implementation routes batchInsert through this method, so batch inserts and
    * batch updates share one write path.
    */
   List<VersionedObject<? extends Serializable>> batchUpdate(List<VersionedObject<? extends Serializable>> objectList);

   void batchDelete(List<VersionedObject<? extends Serializable>> objectList);

   VersionedObject<CapabilityProfile> insert(CapabilityProfile capabilityProfile);

   VersionedObject<StorageIdToCapabilityProfileIdsMap> insert(StorageIdToCapabilityProfileIdsMap storageIdToCapabilityProfileIdsMap);

   VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap> insert(VpIdToCapabilityProfileIdsStorageIdsMap vpIdToCapabilityProfileIdsStorageIdsMap);

   VersionedObject<? extends Serializable> update(VersionedObject<? extends Serializable> object);

   void delete(VersionedObject<? extends Serializable> object);

   VersionedObject<CapabilityProfile> getCapabilityProfile( String capabilityProfileId, boolean isDefaultProfile, String vpId);

   /**
    * In the key-value implementation the argument is used as a key prefix followed by '#',
    * returning the profile's default and non-default entries for every provider.
    */
   List<VersionedObject<CapabilityProfile>> getCapabilityProfiles(String compositeProfileId);

   List<VersionedObject<CapabilityProfile>> getAllCapabilityProfiles();

   VersionedObject<StorageIdToCapabilityProfileIdsMap> getStorageIdToCapabilityProfileIdsMap(String storageId, String vpId);

   List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> getStorageIdToCapabilityProfileIdsMap(String storageId);

   List<VersionedObject<StorageIdToCapabilityProfileIdsMap>> getAllStorageIdToCapabilityProfileIdsMap();

   List<VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>> getVpIdToCapabilityProfileIdsStorageIdsMap(String vpId, String vpType);

   List<VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>> getAllVpIdToCapabilityProfileIdsStorageIdsMap();

   VersionedObject<VpUrlToIdMap> getVpUrlToIdMap(String vpUrl);

   List<VersionedObject<IoFilterCapabilityInfo>> getIoFilterCapabilityInfoList(String vpId);

   List<VersionedObject<IoFilterCapabilityInfo>> getIoFilterCapabilityInfoList();

   /**
    * Returns a single record even when several providers hold the same id; the key-value
    * implementation keeps the one with the lowest vib id.
    */
   VersionedObject<IoFilterCapabilityInfo> getIoFilterCapabilityInfo(String ioFilterId);
}

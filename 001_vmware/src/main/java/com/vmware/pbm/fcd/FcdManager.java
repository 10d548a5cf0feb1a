package com.vmware.pbm.fcd;

import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.vim.binding.pbm.ServerObjectRef;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Keeps PBM's stored FcdInfo records and vCenter's disk/FCD view in step. The disk key in these
 * maps is ServerObjectRef.getKey().
 */
public interface FcdManager {

   /**
    * Gets FcdInfo for given virtual disk.
    *
    * @return FcdInfo object for given disk if it exists, null otherwise
    *
    * @param vmDiskEntity
    *     ServerObjectRef of virtual disk
    */
   public FcdInfo get(ServerObjectRef vmDiskEntity);

   /**
    * Gets FcdInfo if exists, otherwise creates one
    *
    * @param vmDiskEntity
    *     ServerObjectRef of virtual disk
    *
    * @return FcdInfo object for the disk if it exists, newly created one otherwise, null if there is
    *         no such disk in VC or it is not FCD.
    */
   public FcdInfo getAndCreate(ServerObjectRef vmDiskEntity);

   /**
    * Gets FcdInfo for given FCD id.
    *
    * @param fcdId
    *     id of the FCD.
    *
    * @return FcdInfo object for given fcdId if it exists, null otherwise
    */
   public FcdInfo get(String fcdId);

   /**
    * Gets Map of disk key to FcdId for given virtual disks.
    *
    * @param vmDiskEntities
    *     virtual disks
    *
    * @return map of diskId to FcdId for given vmDisk objects.
    */
   public Map<String, String> getDiskToFcdId(Collection<ServerObjectRef> vmDiskEntities);

   /**
    * Gets Map of disk key to FcdInfo for given virtual disks.
    *
    * @param vmDiskEntities
    *     virtual disks
    *
    * @return map of disk key to FcdInfo for given virtual disks.
    */
   public Map<String, FcdInfo> getDiskToFcdInfo(Collection<ServerObjectRef> vmDiskEntities);

   /**
    * Gets FcdInfo for list of fcdIds.
    *
    * @param fcdIds
    *     list of fcdIds
    *
    * @return Map of FcdId to FcdInfo.
    */
   public Map<String, FcdInfo> getFcdToFcdInfo(Collection<String> fcdIds);

   /**
    * Gets the datastore URL of each given FCD, from its stored FcdInfo.
    *
    * @param fcdEntities
    *     FCDs, whose keys are their FCD ids
    *
    * @return Map of FcdId to datastore URL; FCDs with no stored FcdInfo are absent.
    */
   public Map<String, String> getFcdIdToDatastoreUrl(Collection<ServerObjectRef> fcdEntities);

   /**
    * Gets all FcdInfo objects.
    *
    * @return Collection of FcdInfo.
    */
   public Collection<FcdInfo> getAllFcds();

   /**
    * Updates FcdInfo objects in the PBM database.
    *
    * @param fcdInfos
    *     FcdInfo to be updated.
    */
   public void update(Collection<FcdInfo> fcdInfos);

   /**
    * Create a new FcdInfo object.
    *
    * @param fcdId
    *     id of the FCD.
    * @param datastoreUrl
    *     datastore URL.
    * @return newly created FcdInfo object.
    */
   public FcdInfo create(String fcdId, String datastoreUrl);

   /**
    * Creates FcdInfo objects in the PBM database.
    *
    * @param fcdInfos
    *     collection of FcdInfo objects to be added to the PBM database.
    */
   public void create(Collection<FcdInfo> fcdInfos);

   /**
    * Deletes FcdInfo objects in the PBM database.
    *
    * @param fcdIds
    *     list of fcdIds to be delete.
    */
   public void delete(Collection<String> fcdIds);

   /**
    * Get IO filters associates with FCD IDs.
    * @return  Map of FCD Id to IO filter persistence ids that belong to the datastore where
    * the FCD resides.
    */
   Map<String, Set<String>> getIoFilters(Collection<String> fcdIds);

   /**
    * Maps each FcdInfo to its disk keys, each formatted as "<vmId>:<diskKey>". An FCD with no
    * attached disks is absent from the map. An empty or null input gives an empty map.
    */
   Map<FcdInfo, Set<String>> getDiskKeysForFcds(Collection<FcdInfo> fcdInfos);

   /**
    * Same as getDiskKeysForFcds, but keyed by FCD id. Ids with no stored FcdInfo are dropped.
    */
   Map<String, Set<String>> getDiskKeysForFcdIds(Collection<String> fcdIds);

   /**
    * Inverts the disk-key mapping, giving disk key to FCD id. The input must be non-null and
    * non-empty.
    */
   Map<String, String> getDiskToFcd(Collection<FcdInfo> fcdInfos);
}

/*
 * Stand-in for the storage common library's VcQuery: the questions the service asks vCenter
 * about its inventory (datastores and their types, URLs, container and storage ids, storage
 * pods, hosts and clusters, VMs with their home and disk datastores, disk keys and backing
 * ids, first-class disks, IO filters, the VC's uuid). The VC stand-in answers them
 * (vc.server.VcQueryImpl). The methods with a default body are those that the service's own
 * dispatcher (SpsVcQueryDispatcher) does not answer; the default fails.
 */
package com.vmware.vim.storage.common.vc;

import com.google.common.collect.BiMap;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.data.VmDiskPair;
import com.vmware.vim.storage.common.util.DatastoreSummary;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface VcQuery {

   ManagedObjectReference[] getAllDatastores();

   /** @return the ids of the vSAN and VVol datastores */
   List<String> getAllObjectStorageDatastores();

   ManagedObjectReference[] getAllStoragePods();

   /** @return the id of the datastore of the storage container, or null */
   String getContainerDatastoreId(String containerId);

   /** @return the datastore's container id (its URL after ds:///vmfs/volumes/), or null */
   String getContainerId(String datastoreMoId);

   /** @return the datastore's container id without its prefix ("vsan:", "vvol:"), or null */
   String getDatastoreContainerId(String datastoreMoId);

   String getDatastoreType(String datastoreMoId);

   /** @return the types of the datastores known, by datastore id */
   Map<String, String> getDatastoreTypes(String[] datastoreMoIds);

   /** @return the backing object id of the VM's disk, or null */
   String getVirtualDiskUuid(String vmMoRef, String diskKey);

   boolean isStoragePodPresent(ManagedObjectReference pod);

   boolean isValidVirtualMachine(ManagedObjectReference vm);

   boolean isValidVirtualMachineDisk(String vmId, String diskKey);

   boolean isVmHomeOnObjectBasedStorage(ManagedObjectReference vm);

   /** @return the container id of the VM home's datastore, or null */
   String queryContainerId(ManagedObjectReference vm);

   ManagedObjectReference[] queryDatastoresForPod(ManagedObjectReference storagePod);

   ManagedObjectReference queryVmDiskDatastore(ManagedObjectReference vm, String diskKey);

   ManagedObjectReference queryVmHomeDatastore(ManagedObjectReference vm);

   /** @return the backing object id of the VM home, or null */
   String queryVmHomeUuid(ManagedObjectReference vm);

   /** @return the datastores backed by any of the storage ids */
   List<ManagedObjectReference> getDatastores(Set<String> storageIds);

   /** @return the storage ids of the datastore's backing (none if it is unknown) */
   List<String> getStorageIds(ManagedObjectReference datastoreMoref);

   String getVmInstanceUuid(String vmMoRef);

   /** @return the disk keys of the VMs known, by VM id */
   Map<String, List<String>> getDiskKeysForVms(List<ManagedObjectReference> morefList);

   /** @return the container ids of the datastores; those without one go to notFound */
   BiMap<ManagedObjectReference, String> getContainerId(List<ManagedObjectReference> datastores,
         Set<ManagedObjectReference> notFound);

   /** @return the types of the hubs that are datastores, by hub id */
   Map<String, String> getDatastoreTypeMap(List<PlacementHub> hubs);

   VirtualDiskInfo queryVirtualDisk(ManagedObjectReference vm, String key,
         Set<VirtualDiskInfo.DiskFieldType> fields);

   /** @return the IO filters of the VMs' disks that have some, by disk key "vmId:diskKey" */
   Map<String, Set<String>> getIOFiltersForVm(Set<ManagedObjectReference> vms);

   Map<ServerObjectRef, ManagedObjectReference> queryVmDiskDatastores(List<ServerObjectRef> disks);

   Map<ServerObjectRef, ManagedObjectReference> queryVmHomeDatastores(List<ServerObjectRef> vms);

   Map<ManagedObjectReference, String> querycontainerIdForDatastores(
         List<ManagedObjectReference> datastores);

   /** @return the hosts that mount each datastore, by datastore id */
   Map<String, List<ManagedObjectReference>> fetchDatastoreHostMounts(List<String> datastores);

   /** @return the names of the hosts, by host id */
   Map<String, String> getHostName(List<String> hostMoids);

   /** @return the VC's instance uuid */
   String getVcUuid();

   /** @return the datastore of the storage container, or null */
   ManagedObjectReference getDatastoreForContainer(String containerId);

   /** @return the URLs of the datastores; those not known go to notFound */
   default BiMap<ManagedObjectReference, String> getDatastoreUrl(
         Collection<ManagedObjectReference> datastores, Set<ManagedObjectReference> notFound) {
      throw unanswered("getDatastoreUrl");
   }

   /** @return the datastores of the URLs; URLs of none go to notFound */
   default BiMap<String, ManagedObjectReference> getDatastoreForUrl(Set<String> urls,
         List<String> notFound) {
      throw unanswered("getDatastoreForUrl");
   }

   /** @return the datastores of each URL; URLs of none go to notFound */
   default Map<String, List<ManagedObjectReference>> getDatastoreMorefsForUrl(Set<String> urls,
         List<String> notFound) {
      throw unanswered("getDatastoreMorefsForUrl");
   }

   /** @return the first-class disk ids of the virtual disks backed by one, by entity key */
   default Map<String, String> getDiskToFcdIds(Collection<ServerObjectRef> vmDiskEntities) {
      throw unanswered("getDiskToFcdIds");
   }

   /** @return the IO filters of the first-class disks that have some, by disk id */
   default Map<String, Set<String>> getIoFiltersForFcds(Map<String, String> fcdToDatastoreUrl) {
      throw unanswered("getIoFiltersForFcds");
   }

   /**
    * @param fcdToDatastore first-class disk ids and their datastores
    * @param errors filled with the disks that could not be looked up
    * @return the VM disks backed by each first-class disk that backs any
    */
   default Map<String, Set<VmDiskPair>> getVmDiskPairForFcd(
         Map<String, ManagedObjectReference> fcdToDatastore, Map<String, Exception> errors) {
      throw unanswered("getVmDiskPairForFcd");
   }

   /** @return the ids of the first-class disks on each datastore that holds some */
   default Map<ManagedObjectReference, Collection<String>> getFcdsForAllDatastores(
         Map<ManagedObjectReference, Exception> errors) {
      throw unanswered("getFcdsForAllDatastores");
   }

   /** @return the backing object ids of the vSAN disks and their snapshots, by entity key */
   default Map<String, List<String>> fetchBackingObjectIdOfVsanDiskChain(
         Collection<ServerObjectRef> diskEntities) {
      throw unanswered("fetchBackingObjectIdOfVsanDiskChain");
   }

   /** @return the backing object ids of the vSAN first-class disks and snapshots, by disk id */
   default Map<String, List<String>> fetchBackingObjectIdOfVsanFcdSnapshotChain(
         Map<String, String> fcdToDatastoreUrl) {
      throw unanswered("fetchBackingObjectIdOfVsanFcdSnapshotChain");
   }

   /** @return the datastores that the hosts of each cluster mount */
   default Map<ManagedObjectReference, List<ManagedObjectReference>> fetchMountedDSforAllClusters() {
      throw unanswered("fetchMountedDSforAllClusters");
   }

   /** @return the ids of the vSAN datastores */
   default List<String> getAllVsanDatastores() {
      throw unanswered("getAllVsanDatastores");
   }

   /** @return name, type, capacity and free space of the datastores known, by id */
   default Map<String, DatastoreSummary> getDatastoreSummary(Set<String> datastoreIds) {
      throw unanswered("getDatastoreSummary");
   }

   private UnsupportedOperationException unanswered(String method) {
      return new UnsupportedOperationException(getClass().getName() + " does not answer "
            + method);
   }
}

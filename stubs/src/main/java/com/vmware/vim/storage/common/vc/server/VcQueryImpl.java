/*
 * Stand-in for the storage common library's implementation of VcQuery: answers the questions
 * from the VC stand-in's inventory (VcServer), through the administrator's connection (which is
 * signed in first, if not yet). References returned carry the VC's uuid as server guid; maps
 * keyed by references given are keyed by those very references.
 */
package com.vmware.vim.storage.common.vc.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.vmware.vim.binding.impl.vim.vslm.IDImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.data.VmDiskPair;
import com.vmware.vim.storage.common.util.DatastoreSummary;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.VpxdSSOConnectionFactory;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.storage.common.vc.VirtualDiskInfo;

public class VcQueryImpl implements VcQuery {

   private static final String VIRTUAL_DISK = ServerObjectRef.ObjectType.virtualDiskId.name();

   private static <R> R ask(Function<Inventory, R> question) {
      VpxdSSOConnectionFactory.getAdminSSOConnection().getVmomiClient();
      return VcServer.get().query(question);
   }

   private static ManagedObjectReference ref(Inventory inv, String type, String id) {
      return VcServer.ref(inv, type, id);
   }

   private static boolean objectBased(Inventory.Ds ds) {
      return ds != null && (DatastoreType.VSAN.is(ds.type) || DatastoreType.VVOL.is(ds.type));
   }

   /** @return the VM and disk key of a virtual disk entity key "vmId:diskKey", or null */
   private static String[] diskKey(String key) {
      int colon = key == null ? -1 : key.indexOf(':');
      return colon < 0 ? null : new String[] { key.substring(0, colon), key.substring(colon + 1) };
   }

   private static Inventory.Disk disk(Inventory inv, String entityKey) {
      String[] vmDisk = diskKey(entityKey);
      return vmDisk == null ? null : inv.disk(vmDisk[0], vmDisk[1]);
   }

   @Override
   public ManagedObjectReference[] getAllDatastores() {
      return ask(inv -> inv.datastores.keySet().stream().map(id -> ref(inv, "Datastore", id))
            .toArray(ManagedObjectReference[]::new));
   }

   @Override
   public List<String> getAllObjectStorageDatastores() {
      return ask(inv -> {
         List<String> result = new ArrayList<>();
         for (Inventory.Ds ds : inv.datastores.values()) {
            if (objectBased(ds)) {
               result.add(ds.id);
            }
         }
         return result;
      });
   }

   @Override
   public ManagedObjectReference[] getAllStoragePods() {
      return ask(inv -> inv.pods.keySet().stream().map(id -> ref(inv, "StoragePod", id))
            .toArray(ManagedObjectReference[]::new));
   }

   @Override
   public String getContainerDatastoreId(String containerId) {
      return ask(inv -> {
         for (Inventory.Ds ds : inv.datastores.values()) {
            if (ds.hasContainer(containerId)) {
               return ds.id;
            }
         }
         return null;
      });
   }

   @Override
   public String getContainerId(String datastoreMoId) {
      return ask(inv -> {
         Inventory.Ds ds = inv.datastores.get(datastoreMoId);
         return ds == null ? null : ds.containerId();
      });
   }

   @Override
   public String getDatastoreContainerId(String datastoreMoId) {
      String containerId = getContainerId(datastoreMoId);
      return containerId == null ? null : containerId.substring(containerId.lastIndexOf(':') + 1);
   }

   @Override
   public String getDatastoreType(String datastoreMoId) {
      return ask(inv -> {
         Inventory.Ds ds = inv.datastores.get(datastoreMoId);
         return ds == null ? null : ds.type;
      });
   }

   @Override
   public Map<String, String> getDatastoreTypes(String[] datastoreMoIds) {
      return ask(inv -> {
         Map<String, String> result = new LinkedHashMap<>();
         for (String id : datastoreMoIds) {
            Inventory.Ds ds = inv.datastores.get(id);
            if (ds != null && ds.type != null) {
               result.put(id, ds.type);
            }
         }
         return result;
      });
   }

   @Override
   public String getVirtualDiskUuid(String vmMoRef, String diskKey) {
      return ask(inv -> {
         Inventory.Disk disk = inv.disk(vmMoRef, diskKey);
         return disk == null ? null : disk.uuid;
      });
   }

   @Override
   public boolean isStoragePodPresent(ManagedObjectReference pod) {
      return ask(inv -> pod != null && inv.pods.containsKey(pod.getValue()));
   }

   @Override
   public boolean isValidVirtualMachine(ManagedObjectReference vm) {
      return ask(inv -> vm != null && inv.vms.containsKey(vm.getValue()));
   }

   @Override
   public boolean isValidVirtualMachineDisk(String vmId, String diskKey) {
      return ask(inv -> inv.disk(vmId, diskKey) != null);
   }

   @Override
   public boolean isVmHomeOnObjectBasedStorage(ManagedObjectReference vm) {
      return ask(inv -> {
         Inventory.Vm v = vm == null ? null : inv.vms.get(vm.getValue());
         return v != null && v.homeDatastore != null
               && objectBased(inv.datastores.get(v.homeDatastore));
      });
   }

   @Override
   public String queryContainerId(ManagedObjectReference vm) {
      return ask(inv -> {
         Inventory.Vm v = vm == null ? null : inv.vms.get(vm.getValue());
         Inventory.Ds home = v == null || v.homeDatastore == null ? null
               : inv.datastores.get(v.homeDatastore);
         String containerId = home == null ? null : home.containerId();
         return containerId == null ? null : containerId.replaceAll("vsan", "VSAN");
      });
   }

   @Override
   public ManagedObjectReference[] queryDatastoresForPod(ManagedObjectReference storagePod) {
      return ask(inv -> {
         Inventory.Pod pod = storagePod == null ? null : inv.pods.get(storagePod.getValue());
         if (pod == null) {
            return new ManagedObjectReference[0];
         }
         return pod.datastores.stream().map(id -> ref(inv, "Datastore", id))
               .toArray(ManagedObjectReference[]::new);
      });
   }

   @Override
   public ManagedObjectReference queryVmDiskDatastore(ManagedObjectReference vm, String diskKey) {
      return ask(inv -> {
         Inventory.Disk disk = vm == null ? null : inv.disk(vm.getValue(), diskKey);
         return disk == null ? null : ref(inv, "Datastore", disk.datastore);
      });
   }

   @Override
   public ManagedObjectReference queryVmHomeDatastore(ManagedObjectReference vm) {
      return ask(inv -> {
         Inventory.Vm v = vm == null ? null : inv.vms.get(vm.getValue());
         return v == null || v.homeDatastore == null ? null
               : ref(inv, "Datastore", v.homeDatastore);
      });
   }

   @Override
   public String queryVmHomeUuid(ManagedObjectReference vm) {
      return ask(inv -> {
         Inventory.Vm v = vm == null ? null : inv.vms.get(vm.getValue());
         return v == null ? null : v.homeUuid;
      });
   }

   @Override
   public List<ManagedObjectReference> getDatastores(Set<String> storageIds) {
      return ask(inv -> {
         List<ManagedObjectReference> result = new ArrayList<>();
         for (Inventory.Ds ds : inv.datastores.values()) {
            if (ds.storageIds.stream().anyMatch(storageIds::contains)) {
               result.add(ref(inv, "Datastore", ds.id));
            }
         }
         return result;
      });
   }

   @Override
   public List<String> getStorageIds(ManagedObjectReference datastoreMoref) {
      return ask(inv -> {
         Inventory.Ds ds = datastoreMoref == null ? null
               : inv.datastores.get(datastoreMoref.getValue());
         return ds == null ? new ArrayList<>() : new ArrayList<>(ds.storageIds);
      });
   }

   @Override
   public String getVmInstanceUuid(String vmMoRef) {
      return ask(inv -> {
         Inventory.Vm vm = inv.vms.get(vmMoRef);
         return vm == null ? null : vm.instanceUuid;
      });
   }

   @Override
   public Map<String, List<String>> getDiskKeysForVms(List<ManagedObjectReference> morefList) {
      return ask(inv -> {
         Map<String, List<String>> result = new LinkedHashMap<>();
         for (ManagedObjectReference ref : morefList) {
            Inventory.Vm vm = inv.vms.get(ref.getValue());
            if (vm != null) {
               List<String> keys = new ArrayList<>();
               for (Integer key : vm.disks.keySet()) {
                  keys.add(String.valueOf(key));
               }
               result.put(vm.id, keys);
            }
         }
         return result;
      });
   }

   @Override
   public BiMap<ManagedObjectReference, String> getContainerId(
         List<ManagedObjectReference> datastores, Set<ManagedObjectReference> notFound) {
      return ask(inv -> {
         BiMap<ManagedObjectReference, String> result = HashBiMap.create();
         for (ManagedObjectReference ref : datastores) {
            Inventory.Ds ds = ref == null ? null : inv.datastores.get(ref.getValue());
            if (ds == null || ds.containerId() == null) {
               notFound.add(ref);
            } else {
               result.forcePut(ref, ds.containerId());
            }
         }
         return result;
      });
   }

   @Override
   public Map<String, String> getDatastoreTypeMap(List<PlacementHub> hubs) {
      return ask(inv -> {
         Map<String, String> result = new LinkedHashMap<>();
         for (PlacementHub hub : hubs) {
            Inventory.Ds ds = inv.datastores.get(hub.getHubId());
            if (ds != null && ds.type != null) {
               result.put(hub.getHubId(), ds.type);
            }
         }
         return result;
      });
   }

   @Override
   public VirtualDiskInfo queryVirtualDisk(ManagedObjectReference vm, String key,
         Set<VirtualDiskInfo.DiskFieldType> fields) {
      return ask(inv -> {
         VirtualDiskInfo info = new VirtualDiskInfo();
         Inventory.Disk disk = vm == null ? null : inv.disk(vm.getValue(), key);
         if (disk != null) {
            if (fields.contains(VirtualDiskInfo.DiskFieldType.DATASTORE_URL)) {
               info.setDatastoreUrl(inv.datastores.get(disk.datastore).url);
            }
            if (fields.contains(VirtualDiskInfo.DiskFieldType.VDISK_ID) && disk.fcd != null) {
               info.setvDiskId(new IDImpl(disk.fcd));
            }
         }
         return info;
      });
   }

   @Override
   public Map<String, Set<String>> getIOFiltersForVm(Set<ManagedObjectReference> vms) {
      return ask(inv -> {
         Map<String, Set<String>> result = new LinkedHashMap<>();
         for (ManagedObjectReference ref : vms) {
            Inventory.Vm vm = inv.vms.get(ref.getValue());
            if (vm != null) {
               for (Inventory.Disk disk : vm.disks.values()) {
                  if (!disk.ioFilters.isEmpty()) {
                     result.put(vm.id + ":" + disk.key, new LinkedHashSet<>(disk.ioFilters));
                  }
               }
            }
         }
         return result;
      });
   }

   @Override
   public Map<ServerObjectRef, ManagedObjectReference> queryVmDiskDatastores(
         List<ServerObjectRef> disks) {
      return ask(inv -> {
         Map<ServerObjectRef, ManagedObjectReference> result = new LinkedHashMap<>();
         for (ServerObjectRef entity : disks) {
            Inventory.Disk disk = disk(inv, entity.getKey());
            if (disk != null) {
               result.put(entity, ref(inv, "Datastore", disk.datastore));
            }
         }
         return result;
      });
   }

   @Override
   public Map<ServerObjectRef, ManagedObjectReference> queryVmHomeDatastores(
         List<ServerObjectRef> vms) {
      return ask(inv -> {
         Map<ServerObjectRef, ManagedObjectReference> result = new LinkedHashMap<>();
         for (ServerObjectRef entity : vms) {
            Inventory.Vm vm = inv.vms.get(entity.getKey());
            if (vm != null && vm.homeDatastore != null) {
               result.put(entity, ref(inv, "Datastore", vm.homeDatastore));
            }
         }
         return result;
      });
   }

   @Override
   public Map<ManagedObjectReference, String> querycontainerIdForDatastores(
         List<ManagedObjectReference> datastores) {
      return ask(inv -> {
         Map<ManagedObjectReference, String> result = new LinkedHashMap<>();
         for (ManagedObjectReference ref : datastores) {
            Inventory.Ds ds = inv.datastores.get(ref.getValue());
            if (ds != null && ds.containerId() != null) {
               result.put(ref, ds.containerId());
            }
         }
         return result;
      });
   }

   @Override
   public Map<String, List<ManagedObjectReference>> fetchDatastoreHostMounts(
         List<String> datastores) {
      return ask(inv -> {
         Map<String, List<ManagedObjectReference>> result = new LinkedHashMap<>();
         for (String id : datastores) {
            Inventory.Ds ds = inv.datastores.get(id);
            if (ds != null) {
               List<ManagedObjectReference> hosts = new ArrayList<>();
               for (String host : ds.hosts) {
                  hosts.add(ref(inv, "HostSystem", host));
               }
               result.put(id, hosts);
            }
         }
         return result;
      });
   }

   @Override
   public Map<String, String> getHostName(List<String> hostMoids) {
      return ask(inv -> {
         Map<String, String> result = new LinkedHashMap<>();
         for (String id : hostMoids) {
            Inventory.Host host = inv.hosts.get(id);
            if (host != null) {
               result.put(id, host.name);
            }
         }
         return result;
      });
   }

   @Override
   public String getVcUuid() {
      return ask(inv -> inv.uuid);
   }

   @Override
   public ManagedObjectReference getDatastoreForContainer(String containerId) {
      String id = getContainerDatastoreId(containerId);
      return id == null ? null : ask(inv -> ref(inv, "Datastore", id));
   }

   @Override
   public BiMap<ManagedObjectReference, String> getDatastoreUrl(
         Collection<ManagedObjectReference> datastores, Set<ManagedObjectReference> notFound) {
      return ask(inv -> {
         BiMap<ManagedObjectReference, String> result = HashBiMap.create();
         for (ManagedObjectReference ref : datastores) {
            Inventory.Ds ds = ref == null ? null : inv.datastores.get(ref.getValue());
            if (ds == null || ds.url == null) {
               notFound.add(ref);
            } else {
               result.forcePut(ref, ds.url);
            }
         }
         return result;
      });
   }

   @Override
   public BiMap<String, ManagedObjectReference> getDatastoreForUrl(Set<String> urls,
         List<String> notFound) {
      BiMap<String, ManagedObjectReference> result = HashBiMap.create();
      for (Map.Entry<String, List<ManagedObjectReference>> e
            : getDatastoreMorefsForUrl(urls, notFound).entrySet()) {
         result.forcePut(e.getKey(), e.getValue().get(0));
      }
      return result;
   }

   @Override
   public Map<String, List<ManagedObjectReference>> getDatastoreMorefsForUrl(Set<String> urls,
         List<String> notFound) {
      return ask(inv -> {
         Map<String, List<ManagedObjectReference>> result = new LinkedHashMap<>();
         for (String url : urls) {
            List<ManagedObjectReference> datastores = new ArrayList<>();
            for (Inventory.Ds ds : inv.datastores.values()) {
               if (url != null && url.equals(ds.url)) {
                  datastores.add(ref(inv, "Datastore", ds.id));
               }
            }
            if (datastores.isEmpty()) {
               notFound.add(url);
            } else {
               result.put(url, datastores);
            }
         }
         return result;
      });
   }

   @Override
   public Map<String, String> getDiskToFcdIds(Collection<ServerObjectRef> vmDiskEntities) {
      return ask(inv -> {
         Map<String, String> result = new LinkedHashMap<>();
         for (ServerObjectRef entity : vmDiskEntities) {
            Inventory.Disk disk = VIRTUAL_DISK.equals(entity.getObjectType())
                  ? disk(inv, entity.getKey()) : null;
            if (disk != null && disk.fcd != null) {
               result.put(entity.getKey(), disk.fcd);
            }
         }
         return result;
      });
   }

   @Override
   public Map<String, Set<String>> getIoFiltersForFcds(Map<String, String> fcdToDatastoreUrl) {
      return ask(inv -> {
         Map<String, Set<String>> result = new LinkedHashMap<>();
         for (String id : fcdToDatastoreUrl.keySet()) {
            Inventory.Fcd fcd = inv.fcds.get(id);
            if (fcd != null && !fcd.ioFilters.isEmpty()) {
               result.put(id, new LinkedHashSet<>(fcd.ioFilters));
            }
         }
         return result;
      });
   }

   @Override
   public Map<String, Set<VmDiskPair>> getVmDiskPairForFcd(
         Map<String, ManagedObjectReference> fcdToDatastore, Map<String, Exception> errors) {
      return ask(inv -> {
         Map<String, Set<VmDiskPair>> result = new LinkedHashMap<>();
         for (Map.Entry<String, ManagedObjectReference> e : fcdToDatastore.entrySet()) {
            ManagedObjectReference datastore = e.getValue();
            if (datastore == null || !inv.datastores.containsKey(datastore.getValue())) {
               NotFound fault = new NotFound();
               fault.setMessage("No datastore " + datastore + " for first-class disk "
                     + e.getKey());
               errors.put(e.getKey(), fault);
               continue;
            }
            Set<VmDiskPair> pairs = new LinkedHashSet<>();
            for (Inventory.Vm vm : inv.vms.values()) {
               for (Inventory.Disk disk : vm.disks.values()) {
                  if (e.getKey().equals(disk.fcd) && disk.datastore.equals(datastore.getValue())) {
                     pairs.add(new VmDiskPair(vm.id, String.valueOf(disk.key)));
                  }
               }
            }
            if (!pairs.isEmpty()) {
               result.put(e.getKey(), pairs);
            }
         }
         return result;
      });
   }

   @Override
   public Map<ManagedObjectReference, Collection<String>> getFcdsForAllDatastores(
         Map<ManagedObjectReference, Exception> errors) {
      return ask(inv -> {
         Map<ManagedObjectReference, Collection<String>> result = new LinkedHashMap<>();
         for (Inventory.Ds ds : inv.datastores.values()) {
            List<String> fcds = new ArrayList<>();
            for (Inventory.Fcd fcd : inv.fcds.values()) {
               if (fcd.datastore.equals(ds.id)) {
                  fcds.add(fcd.id);
               }
            }
            if (!fcds.isEmpty()) {
               result.put(ref(inv, "Datastore", ds.id), fcds);
            }
         }
         return result;
      });
   }

   @Override
   public Map<String, List<String>> fetchBackingObjectIdOfVsanDiskChain(
         Collection<ServerObjectRef> diskEntities) {
      return ask(inv -> {
         Map<String, List<String>> result = new LinkedHashMap<>();
         for (ServerObjectRef entity : diskEntities) {
            Inventory.Disk disk = disk(inv, entity.getKey());
            if (disk != null && disk.uuid != null
                  && DatastoreType.VSAN.is(inv.datastores.get(disk.datastore).type)) {
               List<String> chain = new ArrayList<>();
               chain.add(disk.uuid);
               chain.addAll(disk.chain);
               result.put(entity.getKey(), chain);
            }
         }
         return result;
      });
   }

   @Override
   public Map<String, List<String>> fetchBackingObjectIdOfVsanFcdSnapshotChain(
         Map<String, String> fcdToDatastoreUrl) {
      return ask(inv -> {
         Map<String, List<String>> result = new LinkedHashMap<>();
         for (String id : fcdToDatastoreUrl.keySet()) {
            Inventory.Fcd fcd = inv.fcds.get(id);
            if (fcd != null && fcd.uuid != null
                  && DatastoreType.VSAN.is(inv.datastores.get(fcd.datastore).type)) {
               List<String> chain = new ArrayList<>();
               chain.add(fcd.uuid);
               chain.addAll(fcd.chain);
               result.put(id, chain);
            }
         }
         return result;
      });
   }

   @Override
   public Map<ManagedObjectReference, List<ManagedObjectReference>> fetchMountedDSforAllClusters() {
      return ask(inv -> {
         Map<ManagedObjectReference, List<ManagedObjectReference>> result = new LinkedHashMap<>();
         for (Inventory.Cluster cluster : inv.clusters.values()) {
            List<ManagedObjectReference> datastores = new ArrayList<>();
            for (Inventory.Ds ds : inv.datastores.values()) {
               if (ds.hosts.stream().anyMatch(cluster.hosts::contains)) {
                  datastores.add(ref(inv, "Datastore", ds.id));
               }
            }
            result.put(ref(inv, "ClusterComputeResource", cluster.id), datastores);
         }
         return result;
      });
   }

   @Override
   public List<String> getAllVsanDatastores() {
      return ask(inv -> {
         List<String> result = new ArrayList<>();
         for (Inventory.Ds ds : inv.datastores.values()) {
            if (DatastoreType.VSAN.is(ds.type)) {
               result.add(ds.id);
            }
         }
         return result;
      });
   }

   @Override
   public Map<String, DatastoreSummary> getDatastoreSummary(Set<String> datastoreIds) {
      return ask(inv -> {
         Map<String, DatastoreSummary> result = new LinkedHashMap<>();
         for (String id : datastoreIds) {
            Inventory.Ds ds = inv.datastores.get(id);
            if (ds != null) {
               result.put(id, new DatastoreSummary(ds.name, ds.type, ds.capacity, ds.freeSpace));
            }
         }
         return result;
      });
   }
}

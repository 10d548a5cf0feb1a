/*
 * Implements VcQuery by sending each supported query either to a delegate VcQuery or to the SPS
 * InventoryService, depending on whether the "RISE" feature flag is enabled when the call is made.
 * Both collaborators come in through setters, and the call reads whichever field the flag selects.
 * On the inventory-service path, a checked QsQueryException is logged and rethrown as
 * QsQueryRuntimeException so the interface signatures stay unchecked; the two UUID lookups instead
 * log and return null. The batch disk and home-datastore queries reuse the single-item methods and
 * leave out entries that fail. A number of methods throw NotImplementedException whatever the
 * flag.
 */
package com.vmware.sps.qs;

import com.google.common.collect.BiMap;
import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.fault.QsQueryRuntimeException;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.fault.NotImplementedException;
import com.vmware.vim.storage.common.util.DatastoreInfo;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.SpbmUtil;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.storage.common.vc.VirtualDiskInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see VcQuery
 *
 */
public class SpsVcQueryDispatcher implements VcQuery {

   /**
    * Source used when the "RISE" flag is off; methods called in that state use it directly, so it
    * has to be set through its setter first or the call fails with a NullPointerException.
    */
   private InventoryService spsInventoryService;
   /**
    * Delegate used when the "RISE" flag is on; getStorageIds also uses it regardless of the flag.
    */
   private VcQuery vcQuery;

   private Logger log = LoggerFactory.getLogger(SpsVcQueryDispatcher.class);

   /**
    * Setter injection; apart from the logger these two fields are the only state, so once both are
    * set each method depends only on its arguments and the flag.
    */
   public void setSpsInventoryService(InventoryService spsInventoryService) {
      this.spsInventoryService = spsInventoryService;
   }

   public void setVcQuery(VcQuery vcQuery) {
     this.vcQuery = vcQuery;
   }

   /**
    * Neither branch is wrapped in a try block, so any unchecked exception from either source
    * reaches the caller unchanged.
    */
   @Override
   public ManagedObjectReference[] getAllDatastores() {
     return Features.isEnabled("RISE") ? this.vcQuery.getAllDatastores()
           : this.spsInventoryService.getAllDatastore();
   }

   @Override
   public List<String> getAllObjectStorageDatastores() {
      // Not used in SPS
      throw new NotImplementedException(
            "This method should not be called from anywhere in sps code.");
   }

   @Override
   public ManagedObjectReference[] getAllStoragePods() {
     return Features.isEnabled("RISE") ? this.vcQuery.getAllStoragePods()
           : this.spsInventoryService.getAllStoragePod();
   }

   /**
    * Most single-item queries share this pattern: a checked QsQueryException from the inventory
    * service is logged at warn level and rethrown as QsQueryRuntimeException with the original as
    * its cause, which lets the method keep the interface's unchecked signature. The delegate
    * branch sits inside the same try block, but only QsQueryException is caught.
    */
   @Override
   public String getContainerDatastoreId(String containerId) {
      try {

         return Features.isEnabled("RISE")
               ? this.vcQuery.getContainerDatastoreId(containerId)
               : this.spsInventoryService
                     .getContainerDatastoreId(containerId);
      } catch (QsQueryException e) {
         log.warn("QsQueryException when running query against IS", e);
         throw new QsQueryRuntimeException(e);
      }
   }

   @Override
   public String getContainerId(String datastoreMoId) {
      try {

         return Features.isEnabled("RISE")
               ? this.vcQuery.getContainerId(datastoreMoId)
               : this.spsInventoryService.getContainerId(datastoreMoId);
      } catch (QsQueryException e) {
         log.warn("QsQueryException when running query against IS", e);
         throw new QsQueryRuntimeException(e);
      }
   }

   @Override
   public String getDatastoreContainerId(String datastoreMoId) {
      try {

         return Features.isEnabled("RISE")
               ? this.vcQuery.getDatastoreContainerId(datastoreMoId)
               : this.spsInventoryService
                     .getDatastoreContainerId(datastoreMoId);
      } catch (QsQueryException e) {
         log.warn("QsQueryException when running query against IS", e);
         throw new QsQueryRuntimeException(e);
      }
   }

   /**
    * Throws on every call, whatever the flag.
    */
   public long getDatastoreFreeSpace(String datastoreMoId) {
      throw new NotImplementedException("getDatastoreFreeSpace is not used?");
   }

   @Override
   public String getDatastoreType(String datastoreMoId) {
      try {
        return Features.isEnabled("RISE")
            ? this.vcQuery.getDatastoreType(datastoreMoId)
            : this.spsInventoryService.getDatastoreType(datastoreMoId);
      } catch (QsQueryException e) {
         log.warn("QsQueryException when running query against IS", e);
         throw new QsQueryRuntimeException(e);
      }
   }

   @Override
   public Map<String, String> getDatastoreTypes(String[] datastoreMoIds) {
      try {
        return Features.isEnabled("RISE")
            ? this.vcQuery.getDatastoreTypes(datastoreMoIds)
            : this.spsInventoryService.getDatastoreTypes(datastoreMoIds);
      } catch (QsQueryException e) {
         log.warn("QsQueryException when running query against IS", e);
         throw new QsQueryRuntimeException(e);
      }
   }

   /**
    * Unlike the other wrapped queries, a QsQueryException is only logged, and the method then
    * falls through to return null. Callers therefore have to treat a null UUID as the failure
    * signal.
    */
   @Override
   public String getVirtualDiskUuid(String vmMoRef, String diskKey) {
      try {
         return Features.isEnabled("RISE")
               ? this.vcQuery.getVirtualDiskUuid(vmMoRef, diskKey)
               : this.spsInventoryService.getVirtualDiskUUID(vmMoRef, diskKey);
      } catch (QsQueryException e) {
         log.warn("QsQueryException when running query against IS", e);
      }
      return null;
   }

   @Override
   public boolean isStoragePodPresent(ManagedObjectReference pod) {
     return Features.isEnabled("RISE")
           ? this.vcQuery.isStoragePodPresent(pod)
           : this.spsInventoryService.isStoragePodPresent(pod);
   }

   /**
    * The flag-off path calls the service's WithRetry variant, and the retry behaviour belongs to
    * the service. The disk check below and isVmHomeOnObjectBasedStorage work the same way.
    */
   @Override
   public boolean isValidVirtualMachine(ManagedObjectReference vm) {
      return Features.isEnabled("RISE")
            ? this.vcQuery.isValidVirtualMachine(vm)
            : this.spsInventoryService
                  .isValidVirtualMachineWithRetry(vm);
   }

   @Override
   public boolean isValidVirtualMachineDisk(String vmId, String diskKey) {
      return Features.isEnabled("RISE")
            ? this.vcQuery.isValidVirtualMachineDisk(vmId, diskKey)
            : this.spsInventoryService
                  .isValidVirtualMachineDiskWithRetry(vmId, diskKey);
   }

   @Override
   public boolean isVmHomeOnObjectBasedStorage(ManagedObjectReference vm) {
      try {
         return Features.isEnabled("RISE")
               ? this.vcQuery.isVmHomeOnObjectBasedStorage(vm)
               : this.spsInventoryService
                     .isVMHomeOnObjectBasedStorageWithRetry(vm);
      } catch (QsQueryException e) {
         log.warn("QsQueryException when running query against IS", e);
         throw new QsQueryRuntimeException(e);
      }
   }

   /**
    * Passes null as the second argument; the per-disk lookup in queryVirtualDisk calls the same
    * service method with the disk key.
    */
   @Override
   public String queryContainerId(ManagedObjectReference vm) {
      try {
         return Features.isEnabled("RISE")
               ? this.vcQuery.queryContainerId(vm)
               : this.spsInventoryService.queryContainerId(vm, null);
      } catch (QsQueryException e) {
         log.warn("QsQueryException when running query against IS", e);
         throw new QsQueryRuntimeException(e);
      }
   }

   @Override
   public ManagedObjectReference[] queryDatastoresForPod(
         ManagedObjectReference storagePod) {
      try {
         return Features.isEnabled("RISE")
               ? this.vcQuery.queryDatastoresForPod(storagePod)
               : this.spsInventoryService.queryDatastoresForPod(storagePod);
      } catch (QsQueryException e) {
         log.warn("QsQueryException when running query against IS", e);
         throw new QsQueryRuntimeException(e);
      }
   }

   @Override
   public ManagedObjectReference queryVmDiskDatastore(
         ManagedObjectReference vm, String diskKey) {
      try {
         return Features.isEnabled("RISE")
               ? this.vcQuery.queryVmDiskDatastore(vm, diskKey)
               : this.spsInventoryService.queryVmDiskDatastore(vm, diskKey);
      } catch (QsQueryException e) {
         log.warn("QsQueryException when running query against IS", e);
         throw new QsQueryRuntimeException(e);
      }
   }

   @Override
   public ManagedObjectReference queryVmHomeDatastore(
         ManagedObjectReference vm) {
      try {
         return Features.isEnabled("RISE")
               ? this.vcQuery.queryVmHomeDatastore(vm)
               : this.spsInventoryService.queryVmHomeDatastore(vm);
      } catch (QsQueryException e) {
         log.warn("QsQueryException when running query against IS", e);
         throw new QsQueryRuntimeException(e);
      }
   }

   /**
    * Uses the same log-and-return-null handling as getVirtualDiskUuid.
    */
   @Override
   public String queryVmHomeUuid(ManagedObjectReference vm) {
      try {
         return Features.isEnabled("RISE")
               ? this.vcQuery.queryVmHomeUuid(vm)
               : this.spsInventoryService.queryVMHomeUuid(vm);
      } catch (QsQueryException e) {
         log.warn("QsQueryException when running query against IS", e);
      }
      return null;
   }

   /**
    * This method and the other throwing stubs below are served by neither source, whatever the
    * flag.
    */
   @Override
   public List<ManagedObjectReference> getDatastores(Set<String> storageIds) {
      throw new NotImplementedException("getDatastores");
   }

   /**
    * This is the only routed query that skips the flag check. It always goes to vcQuery, so that
    * field must be set even when the flag is off.
    */
   @Override
   public List<String> getStorageIds(ManagedObjectReference datastoreMoref) {
      return vcQuery.getStorageIds(datastoreMoref);
   }

   public List<DatastoreInfo> getDatastoreInfos(Set<String> storageIds) {
      throw new NotImplementedException("getDatastoreInfos");
   }

   public String getVcUuid() {
      throw new NotImplementedException("getVirtualDiskPath");
   }

   @Override
   public String getVmInstanceUuid(String vmMoRef) {
      throw new NotImplementedException("getVmInstanceUuid");
   }

   @Override
   public Map<String, List<String>> getDiskKeysForVms(
         List<ManagedObjectReference> morefList) {
      throw new NotImplementedException("getDiskKeysForVms");
   }

   public ManagedObjectReference getDatastoreForContainer(String containerId) {
      throw new NotImplementedException("getDatastoreForContainer");
   }

   public ManagedObjectReference getDatastoreForUrl(String dsUrl) {
      throw new NotImplementedException("getDatastoreForUrl");
   }

   @Override
   public BiMap<ManagedObjectReference, String> getContainerId(
         List<ManagedObjectReference> datastores,
         Set<ManagedObjectReference> notFound) {
      throw new NotImplementedException("getContainerId");
   }

   public BiMap<ManagedObjectReference, String> getDatastoreUrl(
         List<ManagedObjectReference> datastores,
         Set<ManagedObjectReference> notFound) {
      throw new NotImplementedException("getDatastoreUrl");
   }

   @Override
   public Map<String, String> getDatastoreTypeMap(List<PlacementHub> hubs) {
      throw new NotImplementedException("getDatastoreTypeMap");
   }

   /**
    * With the flag on, the delegate builds the whole VirtualDiskInfo. With it off, the fields set
    * is not consulted, and an anonymous VirtualDiskInfo is returned whose getters query the
    * inventory service lazily.
    */
   @Override
   public VirtualDiskInfo queryVirtualDisk(final ManagedObjectReference vm,
         final String key, Set<VirtualDiskInfo.DiskFieldType> fields) {
      if (Features.isEnabled("RISE")) {
         return this.vcQuery.queryVirtualDisk(vm, key, fields);
      } else {
         // This instance captures vm and key. Each call to isOnObjectBasedStorage or
         // getContainerId issues a new service query, so repeated calls repeat the lookup and can
         // see different answers. Failures surface as QsQueryRuntimeException when a getter is
         // called, not when queryVirtualDisk returns.
         return new VirtualDiskInfo() {

            @Override
            public boolean isOnObjectBasedStorage() {
               try {
                  return spsInventoryService
                        .isVirtualDiskOnObjectBasedStorage(vm, key);
               } catch (QsQueryException e) {
                  log.warn("QsQueryException when running query against IS", e);
                  throw new QsQueryRuntimeException(e);
               }
            }

            @Override
            public String getContainerId() {
               try {
                  return spsInventoryService.queryContainerId(vm, key);
               } catch (QsQueryException e) {
                  log.warn("QsQueryException when running query against IS", e);
                  throw new QsQueryRuntimeException(e);
               }
            }

            // These setters discard their argument, so data pushed into this object is dropped.
            public void setDatastoreUrl(String datastoreUrl) {}

            public void setDatastoreType(String datastoreType) {}

            public void setvDiskId(ID vDiskId) {}
         };
      }
   }

   @Override
   public Map<String, Set<String>> getIOFiltersForVm(Set<ManagedObjectReference> arg0) {
      throw new NotImplementedException("getIOFiltersForVm");
   }

   /**
    * The flag-off path resolves each ServerObjectRef one at a time through queryVmDiskDatastore.
    * That costs one service query per entity and checks the flag again on each call.
    */
   @Override
   public Map<ServerObjectRef, ManagedObjectReference> queryVmDiskDatastores(
         List<ServerObjectRef> arg0) {
      if (Features.isEnabled("RISE")) {
         return this.vcQuery.queryVmDiskDatastores(arg0);
      } else {
         // Presized to the input, though failed entities leave it smaller; an empty list gives an
         // empty map.
         Map<ServerObjectRef, ManagedObjectReference> result =
               new HashMap<ServerObjectRef, ManagedObjectReference>(arg0.size());
         for (ServerObjectRef entity : arg0) {
            // The entity key is parsed into a KeyValue. Its key is used as the VM managed-object
            // id and its value as the disk key.
            KeyValue kv = SpbmUtil.parseVirtualDiskKey(entity
                  .getKey());
            ManagedObjectReference vm =
                  VcInventoryUtil.getMo(VcInventoryUtil.Type.VirtualMachine
                        .toString(), kv.getKey());
            String diskKey = kv.getValue();
            // queryVmDiskDatastore turns QsQueryException into QsQueryRuntimeException, which is
            // caught here so that one bad entity is logged and left out rather than failing the
            // batch. Other runtime exceptions still abort the whole call.
            try {
               ManagedObjectReference datastoreMoref =
                     queryVmDiskDatastore(vm, diskKey);
               result.put(entity, datastoreMoref);
            } catch (QsQueryRuntimeException ex) {
               log.error("Error getting datastoreMoref for entity {}", entity, ex);
            }
         }
         return result;
      }
   }

   @Override
   public Map<ServerObjectRef, ManagedObjectReference> queryVmHomeDatastores(List<ServerObjectRef> arg0) {
      if (Features.isEnabled("RISE")) {
         return this.vcQuery.queryVmHomeDatastores(arg0);
      } else {
         Map<ServerObjectRef, ManagedObjectReference> result =
               new HashMap<ServerObjectRef, ManagedObjectReference>(arg0.size());
         for (ServerObjectRef entity : arg0) {
            // Unlike the disk variant, the whole entity key is taken as the VM managed-object id.
            ManagedObjectReference vm =
                  VcInventoryUtil.getMo(VcInventoryUtil.Type.VirtualMachine
                        .toString(), entity.getKey());
            // Same per-entity catch as above: a failing VM is logged and missing from the map.
            try {
               ManagedObjectReference datastoreMoref =
                     queryVmHomeDatastore(vm);
               result.put(entity, datastoreMoref);
            } catch (QsQueryRuntimeException ex) {
               log.error("Error getting datastoreMoref for entity {}", entity, ex);
            }
         }
         return result;
      }
   }

   @Override
   public Map<ManagedObjectReference, String> querycontainerIdForDatastores(
         List<ManagedObjectReference> datastoresMorefs) {
      if (Features.isEnabled("RISE")) {
         return this.vcQuery.querycontainerIdForDatastores(datastoresMorefs);
      } else {
         Map<ManagedObjectReference, String> result =
              new HashMap<ManagedObjectReference, String>(datastoresMorefs.size());
         // Calls the service directly with the moref's value string, so it catches the checked
         // QsQueryException itself. A datastore whose lookup fails is logged and absent from the
         // map, and a null container id from the service is stored as a null value.
         for (ManagedObjectReference dsMoref : datastoresMorefs) {
            try {
               String containerId = spsInventoryService.getContainerId(dsMoref.getValue());
               result.put(dsMoref, containerId);
            } catch (QsQueryException e) {
               log.error("Error getting containerId from datastore moref {}", dsMoref.getValue(), e);
            }
         }
         return result;
      }
   }

   @Override
   public Map<String, List<ManagedObjectReference>> fetchDatastoreHostMounts(List<String> datastores) {
     throw new NotImplementedException("fetchDatastoreHostMounts");
   }

   @Override
   public Map<String, String> getHostName(List<String> hostMoids) {
     throw new NotImplementedException("getHostName");
   }

}

/*
 * Runs a one-shot background job that finds profile-associated entities (virtual machines and
 * virtual disks) no longer present in Virtual Center and dissociates them from their profiles.
 * start schedules run on a single-thread scheduler after a fixed delay. run pulls every associated
 * entity from the association service and checks them for deletion in batches through
 * getDeletedEntities, then sends dissociate operations in batches. getDeletedEntities either
 * delegates to the inventory service or, with the RISE feature on, reads each referenced VM's
 * device list through an admin connection, using the two private helpers to turn entity keys into
 * VM references.
 */
package com.vmware.pbm.compliance.impl;

import com.vmware.pbm.profile.AssociationService;
import com.vmware.pbm.util.InventoryService;
import com.vmware.pbm.util.Properties;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ChangeAssociationOp;
import com.vmware.vim.binding.pbm.profile.DissociateOp;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.util.BatchArray;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.vc.VcInventoryFactory;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class provides handler to scan through Virtual Center and look for the 
 * entities (i.e. VM and VirtualDisk) which have been removed but still remains
 * associated with some profile(s) in PBM inventory. Once started, it cleans
 * the PBM profile associations on any stale entity after an initial delay.
 *
 */
public class StaleAssociationCleanup implements Runnable {
   private static final Logger _logger =
         LoggerFactory.getLogger(StaleAssociationCleanup.class);
   /**
    * Single worker thread. start puts one delayed run on it and stop shuts it down, so a stopped
    * instance cannot be started again.
    */
   private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
   /**
    * 86400 seconds, so the job first runs 24 hours after start; schedule fires it once and does
    * not repeat it.
    */
   private static final long DEFAULT_INITIAL_DELAY_SEC = 86400;
   private static final int DEFAULT_STALE_ASSOCIATION_CLEANUP_BATCH_SIZE = 50;
   /**
    * Read once, when the class loads, from the pbm.staleAssociationCleanupBatchSize property,
    * falling back to 50. It bounds both the deletion-check batches and the dissociate batches in
    * run.
    */
   private static final int STALE_ASSOCIATION_CLEANUP_BATCH_SIZE =
         Properties.getInstance().getIntProperty(
                     "pbm.staleAssociationCleanupBatchSize",
                     DEFAULT_STALE_ASSOCIATION_CLEANUP_BATCH_SIZE);

   private final AssociationService        _associationService;
   private final InventoryService          _inventoryService;

   private static final String CONFIG_HARDWARE_DEVICE = "config.hardware.device";
   private static final String COLON = ":";
   
   public StaleAssociationCleanup(AssociationService associationService,
                                  InventoryService inventoryService) {
      _associationService = associationService;
      _inventoryService   = inventoryService;
   }

   /**
    * Wraps this runnable in an operation context tagged as a scheduled task named SACleanup and
    * submits it for a single run after the initial delay.
    */
   public void start() {
      scheduler.schedule(
            TaskDecoratorUtil.wrapOpContext(this,
                                            TaskSubmitType.SCHEDULED,
                                            "SACleanup"),
            DEFAULT_INITIAL_DELAY_SEC,
            TimeUnit.SECONDS);
   }

   public void stop() {
      scheduler.shutdown();
   }

   /**
    * Each step's result feeds the next. Any exception escaping step 1, step 2 or the building of
    * step 3's batches ends the run in the outer catch, and the finally block logs elapsed time
    * even after the early returns.
    */
   public void run() {
      long startTime = System.currentTimeMillis();
      _logger.info("[StaleAssociationCleanup] Starting stale association cleanup background job ...");
      try {
         // 1. Get all entities associated with some profile
         List<ServerObjectRef> allEntities = _associationService.getAllAssociatedEntities();
         // With nothing associated there is nothing to check, so the run stops before any
         // inventory query.
         if (allEntities.isEmpty()) {
            _logger.info("[StaleAssociationCleanup] No entities are associated with any storage profile.");
            return;
         }
         
         // 2. Find the deleted entities from these associated entities
         List<ServerObjectRef> deletedEntities = new ArrayList<ServerObjectRef>();
         // Checking in batches keeps each inventory lookup to the configured batch size; results
         // from all batches are gathered before any dissociation starts.
         BatchArray<ServerObjectRef> batchArray = 
               new BatchArray<ServerObjectRef> (
                     allEntities.toArray(new ServerObjectRef[0]),
                     STALE_ASSOCIATION_CLEANUP_BATCH_SIZE);
         while (batchArray.hasNextBatch()) {
            ServerObjectRef[] batch = batchArray.getNextBatch();
            deletedEntities.addAll(getDeletedEntities(batch));
         }
         if (deletedEntities.isEmpty()) {
            _logger.info("[StaleAssociationCleanup] No stale entity associations found.");
            return;
         }
         if (_logger.isDebugEnabled()) {
            _logger.debug("[StaleAssociationCleanup] Found the following deleted entities: "
                  + deletedEntities);
         }
         
         // 3. Change the associations of the deleted entities
         batchArray = 
               new BatchArray<ServerObjectRef> (
                     deletedEntities.toArray(new ServerObjectRef[0]), 
                     STALE_ASSOCIATION_CLEANUP_BATCH_SIZE);
         // One DissociateOp is built per deleted entity, so ops has the same length and order as
         // the batch.
         while (batchArray.hasNextBatch()) {
            ServerObjectRef[] batch = batchArray.getNextBatch();
            ChangeAssociationOp[] ops =
                  new ChangeAssociationOp[batch.length];
            int index = 0;
            for (ServerObjectRef entity : batch) {
               ChangeAssociationOp op = new DissociateOp(entity, null);
               ops[index++] = op;
            }
            
            if (_logger.isDebugEnabled()) {
               _logger.debug("[StaleAssociationCleanup] Invoking dissociate on: " +
                     Arrays.toString(batch));
            }
            // A failure here is logged and the loop moves on to the next batch, so one bad batch
            // does not stop dissociation of the rest.
            try {
               _associationService.changeAssociations(ops, null);
            } catch (Exception ex) {
               _logger.error("[StaleAssociationCleanup] Exception occurred during dissociate: ", ex);
            }
         }
      } catch (Exception ex) {
         _logger.error("Exception occurred during stale association cleanup: ", ex);
      } finally {
         _logger.info("[StaleAssociationCleanup] Stale association cleanup time : " +
               (System.currentTimeMillis() - startTime) + " ms");
         _logger.info("[StaleAssociationCleanup] Completed stale association cleanup background job.");
      }
   }

   /**
    * It is responsibility of caller to send null free valid entities (VM or virtualDisk) to this method.
    * Based on RISE flag either using old logic or new logic to verify for which entity is already deleted.
    * 
    * @param entities
    * @return list of entities which are deleted.
    */
   public List<ServerObjectRef> getDeletedEntities(ServerObjectRef[] entities) {
      // With RISE off the check is left to the inventory service, and the null or empty guard
      // below is not applied.
      if(!Features.isEnabled("RISE")) {
         return _inventoryService.getDeletedEntities(entities);
      } else {
         if(entities == null || entities.length == 0) {
            _logger.warn("Received null or empty entities");
            // Returns an immutable empty list; run only adds its contents to its own list.
            return Collections.emptyList();
         }
         _logger.debug("Started : getDeletedEntities received {} entities to verify for delete", entities.length);
         List<ServerObjectRef> finalEntities = new ArrayList<ServerObjectRef>();
         // Fetch the Moref for all the entities
         List<ManagedObjectReference> entitiesMorefs = getVMMorefsOfEntities(entities);
         // Get all properties for all VM Morefs
         Map<ManagedObjectReference, Map<String, Object>> result = 
                 VcInventoryFactory.getAdminConnInstance().getProperties(entitiesMorefs, Arrays.asList(
                  new String[]{CONFIG_HARDWARE_DEVICE}));
         // One property query covers every VM in the batch. A VM entity counts as deleted when its
         // VM reference is absent from the result map; the lookup key is built with the same getMo
         // call used to build the query list.
         for(ServerObjectRef ref : entities) {
            if(ref.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.toString())) {
               if(!result.containsKey(VcInventoryUtil.getMo(
                     VcInventoryUtil.Type.VirtualMachine.toString(), ref.getKey()))) {
                  // VM is not present in Virtual Center
                  finalEntities.add(ref);
               }
            } else if(ref.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
               // For a key such as vm-42:2000, strs is {vm-42, 2000}: the VM is looked up by vm-42
               // and its devices are searched for key 2000.
               String[] strs = getVMMorefIdAndDiskKeyFromVirtualDiskEntity(ref);
               // Entities with a malformed key are skipped and not reported as deleted
               if(strs == null) {
                  _logger.info("Found virtualDisk server object having invalid key format : {}", ref);
                  continue;
               }
               ManagedObjectReference vm = 
                     VcInventoryUtil.getMo(VcInventoryUtil.Type.VirtualMachine.toString(), strs[0]);
               if(result.containsKey(vm)) {
                  Map<String,Object> propertyValueMap = result.get(vm);
                  Object vdsObj = propertyValueMap.get(CONFIG_HARDWARE_DEVICE);
                  // A VM that is present in the result but has no device array under
                  // config.hardware.device is still reported as deleted, as is a VM whose devices
                  // hold no matching key.
                  if(vdsObj != null && vdsObj instanceof VirtualDevice[]) {
                     VirtualDevice[] vds = (VirtualDevice[]) (VirtualDevice[]) vdsObj;
                     boolean diskPresent = false;
                     // Keys are compared as text, so a disk id written as 02000 parses as an int
                     // but never matches device key 2000.
                     for (VirtualDevice vd : vds) {
                        // Check the disk is present in config.hardware.device list
                        if(String.valueOf(vd.getKey()).equals(strs[1])) {
                           diskPresent = true;
                           break;
                        }
                     }
                     if(!diskPresent) {
                        finalEntities.add(ref);
                     }
                  } else {
                     // Error condition
                     finalEntities.add(ref);
                  }
               } else {
                  // VM is not present in Virtual Center
                  finalEntities.add(ref);
               }
            } else {
               // Entities of any other object type are logged and never reported as deleted.
               _logger.error("Invalid entry recieved : {}", ref);
            }
         }
         _logger.debug("Ended : getDeletedEntities returning {} entities to delete", finalEntities.size());
         return finalEntities;
      }
   }
   
   /**
    * Builds the list of VM references to query. A VM entity's key is used directly, a virtual disk
    * contributes the VM part of its key, and disks with malformed keys or unknown types add
    * nothing. A VM together with its disks, or several disks of one VM, put repeated references in
    * the list.
    */
   private List<ManagedObjectReference> getVMMorefsOfEntities(ServerObjectRef[] entities) {
      _logger.debug("Processing on {} entities", entities.length);
      List<ManagedObjectReference> entitiesMorefs = new ArrayList<ManagedObjectReference>(entities.length);
      for(ServerObjectRef entity : entities) {
         if(ServerObjectRef.ObjectType.virtualMachine.toString().equals(entity.getObjectType())) {
            entitiesMorefs.add(VcInventoryUtil.getMo(VcInventoryUtil.Type.VirtualMachine.toString(), entity.getKey()));
         } else if(entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
            // disk
            // Get disk key and vm moref id from key of ServerObjectRef
            String[] strs = getVMMorefIdAndDiskKeyFromVirtualDiskEntity(entity);
            if(strs != null) {
               entitiesMorefs.add(VcInventoryUtil.getMo(VcInventoryUtil.Type.VirtualMachine.toString(), strs[0]));
            }
         } else {
            _logger.error("Invalid entity recieved {}", entity);
         }
      }
      _logger.debug("Returning {} vm morefs", entitiesMorefs.size());
      return entitiesMorefs;
   }

   /**
    * Splits a virtual disk key on the colon into the VM id and the disk key. It returns null
    * unless there are exactly two parts and the second parses as an int. For example, a:b:c and
    * vm-42:abc both give null, and vm-42: gives one part because split drops trailing empty
    * strings. The disk key is returned as text, not as the parsed number.
    */
   private String[] getVMMorefIdAndDiskKeyFromVirtualDiskEntity(ServerObjectRef entity) {
      String[] strs = entity.getKey().split(COLON);
      if(strs == null || strs.length != 2) {
         _logger.warn("Could not split virtualDiskId key for entity with Key : {}", entity.getKey());
         return null;
      }
      try {
         Integer.parseInt(strs[1]);
      } catch(NumberFormatException e) {
         _logger.warn("Could not parse disk id : {} from virtualDiskId key : {}", strs[1], entity.getKey());
         return null;
      }
      return strs;
   }
}

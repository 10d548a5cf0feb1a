/*
 * Turns a request to attach a storage policy to, or detach it from, one virtual machine or virtual
 * disk into the VASA reconfiguration records that describe the change.
 * buildReconfiguredObjectInfos drives the work: for each operation, buildReconfiguredObjectInfo
 * picks the VM or disk shape, buildPolicyReconfigurationOperation chooses Assign, Unassign or
 * Delete, and buildProfile wraps the policy blob with a replication group id looked up through the
 * ReplicationManager. VcQuery supplies the existence checks and the VM instance UUID. Records that
 * share a VM instance UUID are then merged, so each VM appears once with its disk entries
 * combined.
 */
package com.vmware.pbm.profile.impl;

import com.google.common.collect.ObjectArrays;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.VmVdiskPair;
import com.vmware.spbm.domain.policy.Entity;
import com.vmware.spbm.domain.policy.PolicyBlob;
import com.vmware.vim.binding.impl.sms.storage.replication.VirtualDiskKeyImpl;
import com.vmware.vim.binding.impl.sms.storage.replication.VirtualMachineUUIDImpl;
import com.vmware.vim.binding.impl.vasa.data.policy.PolicyReconfigurationOperationImpl;
import com.vmware.vim.binding.impl.vasa.data.policy.ReconfiguredDiskInfoImpl;
import com.vmware.vim.binding.impl.vasa.data.policy.ReconfiguredVirtualMachineInfoImpl;
import com.vmware.vim.binding.impl.vasa.data.policy.StorageProfileImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vasa.data.policy.PolicyReconfigurationOperation;
import com.vmware.vim.binding.vasa.data.policy.PolicyReconfigurationOperationType;
import com.vmware.vim.binding.vasa.data.policy.ReconfiguredDiskInfo;
import com.vmware.vim.binding.vasa.data.policy.ReconfiguredVirtualMachineInfo;
import com.vmware.vim.binding.vasa.data.policy.StorageProfile;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an association of or disassociation of a single entity
 * with a policy.
 */
public class EntityAssociationOperation {
   /**
    * The VM or virtual disk being changed; its entity type string selects every VM-versus-disk
    * branch below.
    */
   private Entity entity;
   private PolicyBlob policyBlob;
   private Operation operation;
   /**
    * When false, fetchReplicationGroupId skips the replication query entirely and the built
    * profile carries a null replication group id.
    */
   private boolean isReplicationApplicable;
   
   private static final Logger log = LoggerFactory.getLogger(EntityAssociationOperation.class);

   /**
    * Type strings compared with entity.getEntityType(); an entity matching neither gets no
    * reconfiguration record and counts as absent from vCenter.
    */
   private static final String VM_ENTITY_TYPE = ServerObjectRef.ObjectType.virtualMachine.name();
   private static final String DISK_ENTITY_TYPE = ServerObjectRef.ObjectType.virtualDiskId.name();

   public static enum Operation {
      ASSOCIATE, DISSOCIATE
   }

   public EntityAssociationOperation(Entity entity, PolicyBlob policyBlob,
                                     Operation operation, boolean isReplicationApplicable) {
      this.entity = entity;
      this.policyBlob = policyBlob;
      this.operation = operation;
      this.isReplicationApplicable = isReplicationApplicable;
   }

   public Entity getEntity() {
      return entity;
   }

   public PolicyBlob getPolicyBlob() {
      return policyBlob;
   }

   public Operation getOperation() {
      return operation;
   }
   
   public boolean isReplicationApplicable() {
      return isReplicationApplicable;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("[");
      builder.append("Entity: ");
      builder.append(entity);
      builder.append(", Operation: ");
      builder.append(operation);
      builder.append(", Policy Blob: ");
      builder.append(policyBlob);
      builder.append("]");
      return builder.toString();
   }

   /** 
    * Queries the ReplicationManager to obtain the replication group id to which the
    * entity associated with this operation belongs to.
    */
   protected ReplicationGroupId fetchReplicationGroupId(ReplicationManager replicationManager) {
      // Every early exit and failure below returns null instead of throwing, so buildProfile still
      // succeeds and only the replication group id is left empty.
      if (!this.isReplicationApplicable) {
         log.debug("Replication is not applicable to this association");
         return null;
      }
      
      if (replicationManager == null) {
         log.warn("Could not fill replication group id for entity {} operation {}", entity, operation);
         return null;
      }
      // The query is asynchronous: the manager fills this future, and get() blocks until it
      // completes.
      Future<QueryReplicationGroupResult[]> future = new ClientFutureImpl<QueryReplicationGroupResult[]>();
      replicationManager.queryReplicationGroups(new ServerObjectRef [] {entity.asServerObjectRef()}, future);
      QueryReplicationGroupResult [] results = null;
      try {
         // If get() fails, the warning is logged and results stays null, which falls through to
         // the final null return.
         results = future.get();
      } catch (InterruptedException | ExecutionException e) {
         log.warn("Internal error when fetching replication group id for entity {}", entity, e);
      }
      
      if (!ArrayUtils.isEmpty(results)) {
         log.debug("Got replication group {}", (Object[]) results);
         // We will always query one entity.
         QueryReplicationGroupResult result = results[0];
         // A per-entity fault arrives inside the result rather than as an exception, so it is
         // checked here separately.
         if (result.getFault() != null) {
            log.warn("Error when fetching replication group id for entity {}", entity, result.getFault());
            return null;
         } else {
            return result.getReplicationGroupId();
         }
      } else {
         return null;
      }
   }

   protected StorageProfile buildProfile(ReplicationManager replicationManager) {
      StorageProfile storageProfile = new StorageProfileImpl();
      storageProfile.setProfile(policyBlob.convertToCapabilityProfile());
      // A fresh replication query runs for each profile built, so each operation costs one query
      // when replication applies.
      storageProfile.setRgId(fetchReplicationGroupId(replicationManager));
      return storageProfile;
   }

   private boolean entityExistsInVc(VcQuery vcQuery) {
      if (VM_ENTITY_TYPE.equals(entity.getEntityType())) {
         return vcQuery.isValidVirtualMachine(entity.moref());
      } else if (DISK_ENTITY_TYPE.equals(entity.getEntityType())) {
         // The disk entity id is split into the owning VM id and the disk key, both needed for the
         // disk existence check.
         VmVdiskPair vmDiskPair = PBMUtils.parseVirtualDiskKey(entity.getEntityId());
         return vcQuery.isValidVirtualMachineDisk(vmDiskPair.getVmId(), vmDiskPair.getvDiskKey());
      }
      // Unknown entity types count as not existing, which for DISSOCIATE selects Delete.
      return false;
   }

   protected PolicyReconfigurationOperation buildPolicyReconfigurationOperation(VcQuery vcQuery,
                                                                                ReplicationManager replicationManager) {
      PolicyReconfigurationOperation vmOperation = null;
      // ASSOCIATE always yields Assign. DISSOCIATE yields Unassign while the VM or disk still
      // exists in vCenter, and Delete once it is gone.
      switch (operation) {
         case ASSOCIATE:
            vmOperation = new PolicyReconfigurationOperationImpl(PolicyReconfigurationOperationType.Assign.name(),
                                                                 buildProfile(replicationManager));
            break;
         case DISSOCIATE:
            if (entityExistsInVc(vcQuery)) {
               vmOperation = new PolicyReconfigurationOperationImpl(PolicyReconfigurationOperationType.Unassign.name(),
                                                                    buildProfile(replicationManager));
            } else {
               vmOperation = new PolicyReconfigurationOperationImpl(PolicyReconfigurationOperationType.Delete.name(),
                                                                    buildProfile(replicationManager));
            }
            break;
      }
      return vmOperation;
   }

   /**
    * For a VM entity the operation sits on the VM record itself; for a disk entity it sits on a
    * single disk entry inside a VM record keyed by the owning VM's instance UUID, with the
    * VM-level operation left unset. Any other type returns null.
    */
   public ReconfiguredVirtualMachineInfo buildReconfiguredObjectInfo(VcQuery vcQuery,
                                                                     ReplicationManager replicationManager) {
      ReconfiguredVirtualMachineInfo info = null;
      if (VM_ENTITY_TYPE.equals(entity.getEntityType())) {
         info = new ReconfiguredVirtualMachineInfoImpl();
         String vmInstanceUuid = entity.getVmInstanceUuid(vcQuery);
         info.setVmInstanceUuid(new VirtualMachineUUIDImpl(vmInstanceUuid));
         info.setVmOperation(buildPolicyReconfigurationOperation(vcQuery, replicationManager));
      } else if (DISK_ENTITY_TYPE.equals(entity.getEntityType())) {
         info = new ReconfiguredVirtualMachineInfoImpl();
         VmVdiskPair vmDiskPair = PBMUtils.parseVirtualDiskKey(entity.getEntityId());
         String vmInstanceUuid = entity.getVmInstanceUuid(vcQuery);

         info.setVmInstanceUuid(new VirtualMachineUUIDImpl(vmInstanceUuid));

         ReconfiguredDiskInfo diskInfo = new ReconfiguredDiskInfoImpl();
         // The disk key must be a decimal integer string, for example "2000" gives device key
         // 2000; anything else makes parseInt throw NumberFormatException.
         int deviceKey = Integer.parseInt(vmDiskPair.getvDiskKey());
         diskInfo.setDiskId(new VirtualDiskKeyImpl(vmInstanceUuid, deviceKey));
         diskInfo.setDiskOperation(buildPolicyReconfigurationOperation(vcQuery, replicationManager));

         info.setDisk(new ReconfiguredDiskInfo []{diskInfo});
      } else {
         log.warn("Unknown entity type {}", entity.getEntityType());
      }
      return info;
   }

   /**
    * Because a record is added only when no existing element shares its VM instance UUID, the
    * result never holds two records for one VM. Example: disk ops on disks 2000 and 2001 of VM X
    * plus a VM op on X yield one record with the VM operation and two disk entries.
    */
   public static Set<ReconfiguredVirtualMachineInfo> buildReconfiguredObjectInfos(Set<EntityAssociationOperation> entityAssociationOps,
                                                                                  VcQuery vcQuery, ReplicationManager replicationManager) {
      Set<ReconfiguredVirtualMachineInfo> result = new HashSet<ReconfiguredVirtualMachineInfo>(entityAssociationOps.size());
      for (EntityAssociationOperation eao : entityAssociationOps) {
         ReconfiguredVirtualMachineInfo info = eao.buildReconfiguredObjectInfo(vcQuery, replicationManager);
         // Null records from unknown entity types are skipped rather than stored.
         if (info != null) {
            mergeReconfiguredObjectInfoToSet(info, result);
         }
      }
      return result;
   }

   /**
    * Makes an attempt to merge a ReconfiguredVirtualMachineInfo to any object
    * in the results set. If successful no new element is added
    *
    * @param info to merge
    * @param set to attempt to merge to
    */
   private static void mergeReconfiguredObjectInfoToSet(ReconfiguredVirtualMachineInfo info,
                                                        Set<ReconfiguredVirtualMachineInfo> set) {
      for (ReconfiguredVirtualMachineInfo target : set) {
         // Stops at the first element with the same VM instance UUID; that element absorbs the
         // incoming record.
         if (mergeReconfiguredObjectInfo(info, target)) {
            return;
         }
      }
      // If we could not merge, we want to add
      set.add(info);
   }

   /**
    *
    * @param vm1 MergeReconfiguredVirtualMachineInfo to merge
    * @param vm2 MergeReconfiguredVirtualMachineInfo to merge
    * @return true if success
    */
   private static boolean mergeReconfiguredObjectInfo(ReconfiguredVirtualMachineInfo vm1,
                                                      ReconfiguredVirtualMachineInfo vm2) {

      // Make sure vm instances are the same
      String vm1Id = vm1.getVmInstanceUuid().toString();
      String vm2Id = vm2.getVmInstanceUuid().toString();

      // UUIDs are compared through their toString values, so two distinct UUID objects with equal
      // text count as the same VM.
      if (!vm1Id.equals(vm2Id)) {
         return false;
      }

      // Update target with references in source, so it has the right object references
      if (vm2.getVmOperation() == null) {
         // A VM-level operation already on the target is kept, and the incoming one is dropped in
         // that case.
         vm2.setVmOperation(vm1.getVmOperation());
      }
      if (vm2.getDisk() == null) {
         vm2.setDisk(vm1.getDisk());
      } else if (vm1.getDisk() != null) {
         // Disk arrays are concatenated with the incoming disks first; for example, target [d1]
         // merged with incoming [d2] becomes [d2, d1].
         vm2.setDisk(ObjectArrays.concat(vm1.getDisk(), vm2.getDisk(), ReconfiguredDiskInfo.class));
      }
      return true;
   }
}

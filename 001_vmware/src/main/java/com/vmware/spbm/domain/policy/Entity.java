/*
 * Builds domain entities (VMs, virtual disks or other typed objects) whose id, type, server id and
 * optional placement hub are set once in the private constructor. Entity.Builder takes either a
 * ServerObjectRef or an id/type pair and validates them. When no hub is given, it derives one from
 * a hub id or from a vCenter query of the VM's home or disk datastore. Equality and the hash
 * cached at construction cover the id, type, server id and the hub's id and type. The string form
 * and the VM instance UUID are computed lazily and cached.
 */
package com.vmware.spbm.domain.policy;

import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.VmVdiskPair;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Domain specific Entity representation that represents VM, VMDisk etc.
 */

public class Entity {
   
   private String entityId;
   private String entityType;
   private String entityServerId;
   private PlacementHub hub;
   /**
    * Computed once in the constructor; caching holds because no member reassigns entityId,
    * entityType, entityServerId or hub afterwards.
    */
   private int hashCode;
   /**
    * Filled by the first toString call and reused after that.
    */
   private String toStringRep;
   /**
    * Filled lazily by getVmInstanceUuid; it plays no part in equals or hashCode.
    */
   private String vmInstanceUuid;
   private static Logger log = LoggerFactory.getLogger(Entity.class);
   
   public String getEntityId() {
      return entityId;
   }
   
   public String getEntityType() {
      return entityType;
   }
   
   public String getEntityServerId() {
      return entityServerId;
   }
   
   public PlacementHub getHub() {
      return hub;
   }
   
   /**
    * Collects identity fields and hub inputs. At build time an explicit hub wins over hubId, and
    * hubId wins over a lookup through vcQuery.
    */
   public static class Builder {
      private String entityId;
      private String entityType;
      private String entityServerId;
      private PlacementHub hub;
      private String hubId;
      private VcQuery vcQuery;
      
      /**
       * entityServerId stays null unless setEntityServerId is called.
       */
      public Builder(String entityId, String entityType) {
         this.entityId = entityId;
         this.entityType = entityType;
      }
      
      /**
       * Copies key, object type and server UUID from the reference. A null reference is logged and
       * rejected with NullPointerException, not the IllegalArgumentException that build uses.
       */
      public Builder(ServerObjectRef sor) {
         if (sor == null) {
            log.error("Cannot build Entity without ServerObjectRef");
            throw new NullPointerException("ServerObjectRef");
         }
         this.entityId = sor.getKey();
         this.entityType = sor.getObjectType();
         this.entityServerId = sor.getServerUuid();
      }
      
      public Builder setEntityId(String entityId) {
         this.entityId = entityId;
         return this;
      }
      
      public Builder setEntityType(String entityType) {
         this.entityType = entityType;
         return this;
      }
      
      public Builder setEntityServerId(String entityServerId) {
         this.entityServerId = entityServerId;
         return this;
      }
      
      /**
       * Consulted only when no hub is set; build turns it into a hub of type "Datastore" with this
       * id.
       */
      public Builder setHubId(String hubId) {
         this.hubId = hubId;
         return this;
      }
      
      public Builder setHub(PlacementHub hub) {
         this.hub = hub;
         return this;
      }
      
      /**
       * Needed only when build must look the hub up, that is when neither hub nor hubId is set and
       * the type is a VM or virtual disk.
       */
      public Builder setVcQuery(VcQuery vcQuery) {
         this.vcQuery = vcQuery;
         return this;
      }
      
      public Entity build() {
         if (entityId == null) {
            final String msg = "Entity Id is null";
            log.error(msg);
            throw new IllegalArgumentException(msg);
         }
         if (entityType == null) {
            final String msg = "Entity Type is null";
            log.error(msg);
            throw new IllegalArgumentException(msg);
         }
         // Resolution order is explicit hub, then hubId, then inventory lookup. The lookup may
         // return null, and the entity is then built without a hub rather than failing.
         if (hub == null) {
            if (hubId == null) {
               hub = findPlacementHub();
            } else {
               hub = new PlacementHub("Datastore", hubId);
            }
         }
         return new Entity(entityId, entityType, entityServerId, hub);
      }
      
      /**
       * For a VM, asks vCenter for the VM's home datastore. For a virtual disk, it splits entityId
       * into VM id and disk key and asks for that disk's datastore. Any other type, or a null
       * datastore reference, yields null. The hub copies the moref's type and value.
       */
      private PlacementHub findPlacementHub() {
         if (ServerObjectRef.ObjectType.virtualMachine.name().equals(entityType)) {
            ManagedObjectReference vm =  VcInventoryUtil.getMo(VcInventoryUtil.Type.VirtualMachine.name(), entityId);
            ManagedObjectReference dsMoref = vcQuery.queryVmHomeDatastore(vm);
            if (dsMoref != null) {
               return new PlacementHub(dsMoref.getType(), dsMoref.getValue());
            }
         } 
         if (ServerObjectRef.ObjectType.virtualDiskId.name().equals(entityType)) {
            VmVdiskPair vmDisk = PBMUtils.parseVirtualDiskKey(entityId);
            ManagedObjectReference vm = VcInventoryUtil.getMo(VcInventoryUtil.Type.VirtualMachine.name(), vmDisk.getVmId());
            ManagedObjectReference dsMoref = vcQuery.queryVmDiskDatastore(vm, vmDisk.getvDiskKey());
            if (dsMoref != null) {
               return new PlacementHub(dsMoref.getType(), dsMoref.getValue());
            }
         }
         return null;
      }
   }
   
   /**
    * Reached only through Builder.build, which has already rejected a null entityId or entityType.
    */
   private Entity(String entityId, String entityType, String entityServerId,
                  PlacementHub hub) {
      this.entityId = entityId;
      this.entityType = entityType;
      this.entityServerId = entityServerId;
      this.hub = hub;
      hashCode = populateHashCode();
   }
   
   /**
    * Hashes the hub's id and type rather than the PlacementHub object, so the hash agrees with
    * equals, which compares the same two values.
    */
   private int populateHashCode() {
      String hubId = hub != null ? hub.getHubId() : null;
      String hubType = hub != null ? hub.getHubType() : null;
      return Objects.hash(entityId, entityType, entityServerId, hubId, hubType);
   }

   @Override
   public int hashCode() {
      return hashCode;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      Entity other = (Entity) obj;
      // Two entities holding distinct PlacementHub objects with the same id and type are equal. A
      // null hub is treated like a hub whose id and type are both null.
      String thisHubId = hub != null ? hub.getHubId() : null;
      String thisHubType = hub != null ? hub.getHubType() : null;
      String otherHubId = other.hub != null ? other.hub.getHubId() : null;
      String otherHubType = other.hub != null ? other.hub.getHubType() : null;
      return Objects.equals(entityId, other.entityId)
             && Objects.equals(entityType, other.entityType)
             && Objects.equals(entityServerId, other.entityServerId)
             && Objects.equals(thisHubId, otherHubId)
             && Objects.equals(thisHubType, otherHubType);
   }
   
   @Override
   public String toString() {
      if (toStringRep != null) {
         return toStringRep;
      }
      final StringBuilder builder = new StringBuilder();
      builder.append("[").append("id: ").append(entityId);
      builder.append(", type: ").append(entityType);
      builder.append(", serverId: ").append(entityServerId);
      builder.append(", on hub: ").append(hub).append("]");
      toStringRep = builder.toString();
      return toStringRep;
   }
   
   private boolean isVm() {
      return ServerObjectRef.ObjectType.virtualMachine.name().equals(entityType);
   }
   
   private boolean isDisk() {
      return ServerObjectRef.ObjectType.virtualDiskId.name().equals(entityType);
   }
   
   /**
    * Resolves the owning VM's instance UUID, directly from entityId for a VM or from the VM id
    * parsed out of a virtual-disk key. A non-null result is cached. A null result, which every
    * non-VM, non-disk type gets, is not cached, so later calls query again.
    */
   public String getVmInstanceUuid(VcQuery vcQuery) {
      if (vmInstanceUuid == null) {
         if (isVm()) {
            vmInstanceUuid = vcQuery.getVmInstanceUuid(entityId);
         } else if (isDisk()) {
            VmVdiskPair vmDiskPair = PBMUtils.parseVirtualDiskKey(entityId);
            vmInstanceUuid = vcQuery.getVmInstanceUuid(vmDiskPair.getVmId());
         }
      }
      return vmInstanceUuid;
   }

   /**
    * Only VMs get a VirtualMachine moref, and it carries entityServerId; disks and other types get
    * null.
    */
   public ManagedObjectReference moref() {
      if (isVm()) {
         return new ManagedObjectReference(VcInventoryUtil.Type.VirtualMachine.name(), 
                                           entityId, entityServerId);
      }
      return null;
   }
   
   /**
    * The hub is not carried over, so entities that differ only by hub map to references with the
    * same type, id and server id.
    */
   public ServerObjectRef asServerObjectRef() {
      return new ServerObjectRef(entityType, entityId, entityServerId);
   }
}

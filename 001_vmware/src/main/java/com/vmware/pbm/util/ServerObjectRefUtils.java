package com.vmware.pbm.util;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.pbm.profile.QueryProfileResultInternal;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Utilities for dealing with the PBM api.
 *
 */
public final class ServerObjectRefUtils {

   private static final Logger logger = SPSLoggerFactory.getLogger(ServerObjectRefUtils.class);

   // SOR are compared based on their key, type and, if both present, server uuid
   private static final Comparator<ServerObjectRef> serverObjRefComparator =
         new ServerObjectRefComparator();

   /**
    * Special character used to separate vm moref id and disk key in the entity id for
    * virtual disks.
    */
   private static final String DISK_KEY_SEPARATOR = ":";

   private ServerObjectRefUtils() {
      // Utility class so we prevent instantiation.
      throw new UnsupportedOperationException(
            ServerObjectRefUtils.class.getSimpleName() +
            " is a utility and thus cannot be created using constructor");
   }

   /**
    * Checks if the given entity key is for a disk.
    *
    * @param entityKey Input key
    * @return True if the key is for a virtual disk entity.
    */
   public static boolean isDiskEntityKey(String entityKey) {
      // A key counts as a disk key when it contains ":", e.g. "vm-12:2000" is a disk and "vm-12"
      // is not.
      if (entityKey == null) {
         return false;
      }
      int index = entityKey.indexOf(DISK_KEY_SEPARATOR);
      if (index == -1 ) {
         return false;
      }
      return true;
   }

   /*
    * Returns the key for disk entity.
    *
    * @param vmId MoRef id of the vm.
    * @param diskKey disk key
    * @return Return the vm id followed by a colon followed by disk key.
    */
   public static String getDiskEntityKey(String vmId, String diskKey) {
      Preconditions.checkArgument(StringUtils.isNotEmpty(vmId), "vmId is null or empty.");
      Preconditions.checkArgument(StringUtils.isNotEmpty(diskKey), "diskKey is null or empty.");
      // For example, vmId "vm-12" and diskKey "2000" give "vm-12:2000", which isDiskEntityKey
      // accepts.
      return vmId + DISK_KEY_SEPARATOR + diskKey;
   }

   /**
    * Converts {@link ServerObjectRef} to moref supported types
    *
    * @param entity Entity to convert
    * @return ManagedObjectReference, NULL if the {@link ServerObjectRef} is not supported
    */
   public static ManagedObjectReference convertServerObjectRefToMoref(ServerObjectRef entity) {
      // This checks virtualDiskId, not virtualDiskUUID, so FCD refs fall through to null.
      if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
         // in case of a disk extract the VM moref
         KeyValue kv = PBMUtil.parseVirtualDiskKey(entity.getKey());
         return new ManagedObjectReference(VcInventoryUtil.Type.VirtualMachine.toString(), kv.getKey());
      }
      if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.toString())) {
         return new ManagedObjectReference(VcInventoryUtil.Type.VirtualMachine.toString(),
               entity.getKey());
      }
      return null;
   }


   /**
    * Aggregates entities by type.
    *
    * @param entities List of entities
    * @return Returns a Map from entity type to a list of entities with that type.
    */
   public static Map<String, Collection<ServerObjectRef>> aggregateEntityByType(
         Collection<ServerObjectRef> entities) {
      Map<String, Collection<ServerObjectRef>> result = new HashMap<String, Collection<ServerObjectRef>>();
      for (ServerObjectRef entity : entities) {
         String objectType = entity.getObjectType();
         String objectKey = entity.getKey();
         // Entities with a missing type or key are logged and dropped instead of failing the whole
         // batch.
         if (objectType == null || objectType.isEmpty() ||
               objectKey == null || objectKey.isEmpty()) {
            logger.error("Entity {} is invalid.", entity);
            continue;
         }
         Collection<ServerObjectRef> refs = result.get(entity.objectType);
         if (refs == null) {
            refs = new ArrayList<ServerObjectRef>();
            result.put(entity.objectType, refs);
         }
         refs.add(entity);
      }
      return result;
   }

   /**
    * Return a map of entityKey => entity mapping for the provided entities
    *
    * @param entities
    *           Collection of entities
    *
    * @return Returns a map of entitesKey to ServerObjectRef
    */
   public static Map<String, ServerObjectRef> getEntityIdToEntity(
         Collection<ServerObjectRef> entities) {
      Map<String, ServerObjectRef> result = new HashMap<String, ServerObjectRef>();
      for (ServerObjectRef entity : entities) {
         // Keys are not qualified by type or server, so a later entity with the same key replaces
         // an earlier one.
         result.put(entity.getKey(), entity);
      }
      return result;
   }

   /**
    * Returns a map of entity key => entity including only those entities which
    * is of the specified entityType.
    *
    * @param entities
    *           List of entities
    * @param entityType
    *           One of the types supported by SPS ObjectManager.
    * @return Returns a map from entity keyto entity for entities with the
    *         specified type.
    */
   public static Map<String, ServerObjectRef> getEntityIdToEntity(
         Collection<ServerObjectRef> entities, String entityType) {
      // Validate PBM arguments.
      Preconditions.checkArgument(
            StringUtils.isNotEmpty(entityType),
            "Null or empty entityType parameter received.");

      // The type check comes first, so a bad entityType is rejected even when there are no
      // entities.
      if (entities == null ||  entities.isEmpty()) {
         return Collections.emptyMap();
      }

      Map<String, ServerObjectRef> keyToRef = new HashMap<>(entities.size());
      for (ServerObjectRef entity : entities) {
         if (entityType.equals(entity.getObjectType())) {
            keyToRef.put(entity.getKey(), entity);
         }
      }
      return keyToRef;
   }

   /**
    * Filters out the provided list of entities based on the entity types.
    *
    * @param entities
    *           List of entities
    * @param entityTypes
    *           Set of entity types to skip
    *
    * @return Returns a map of entityKey to ServerObjectRef
    */
   public static Map<String, ServerObjectRef> filterOutEntitiesByType(
         Collection<ServerObjectRef> entities, Set<String> entityTypes) {

      Preconditions.checkArgument(entityTypes != null, "Null entityType parameter received.");

      if (entities == null ||  entities.isEmpty()) {
         return Collections.emptyMap();
      }

      Map<String, ServerObjectRef> keyToRef = new HashMap<>(entities.size());
      for (ServerObjectRef entity : entities) {
         // if type is not to be skipped include it in the result
         if (!entityTypes.contains(entity.getObjectType())) {
            keyToRef.put(entity.getKey(), entity);
         }
      }
      return keyToRef;
   }

   /**
    * The anonymous subclass ignores serverUuid in equals and hashCode. Its equals also requires
    * the same runtime class, so it never equals a plain ServerObjectRef with the same key and
    * type.
    */
   public static ServerObjectRef getServerObjectRef(
         final String key,
         final String type,
         String serverUuid) {

      // subclass whose equality is based on key and type only
      ServerObjectRef result = new ServerObjectRef(type, key, serverUuid) {

         private static final long serialVersionUID = 1L;

         @Override
         public int hashCode() {
            return Objects.hashCode(this.key, objectType);
         }

         @Override
         public boolean equals(final Object other) {
            if (other == null || !(this.getClass() == other.getClass())) {
               return false;
            }
            ServerObjectRef objRef = (ServerObjectRef) other;
            return objRef.key.equals(this.key) && objRef.objectType.equals(objectType);
         }
      };
      return result;
   }

   /**
    * Transforms the given entities to use FCD IDs because Common Engine operates on IDs
    *
    * @param input Input set servers object references
    * @param diskToFcd Map from vm disk to fcd id
    */
   public static Map<String, ServerObjectRef> normalizeEntities(Collection<ServerObjectRef> input,
         Map<String, String> diskToFcd) {

      Map<String, ServerObjectRef> entityMap = getEntityIdToEntity(input);
      Set<String> vmDiskReferences = diskToFcd.keySet();
      // Sets.difference is a live view, and entityMap is not modified while it is iterated.
      Set<String> normalizedKeys = Sets.difference(entityMap.keySet(), vmDiskReferences);

      Map<String, ServerObjectRef> result = new HashMap<String, ServerObjectRef>(input.size());
      // add all entities that are not disks.
      for (String normalizedKey : normalizedKeys) {
         ServerObjectRef ref = entityMap.get(normalizedKey);
         result.put(normalizedKey, ref);
      }
      // replace vm disk references with their fcd references
      for (String vmDiskKey : vmDiskReferences) {
         String fcdId = diskToFcd.get(vmDiskKey);
         // Every key in diskToFcd must also appear in input; otherwise entityMap.get returns null
         // and this throws.
         String serverUuid = entityMap.get(vmDiskKey).getServerUuid();
         ServerObjectRef ref = ServerObjectRefUtils.getServerObjectRef(
               fcdId,
               ServerObjectRef.ObjectType.virtualDiskUUID.name(),
               serverUuid);
         // Several disks backed by one FCD collapse into a single entry. The serverUuid comes from
         // whichever disk is processed last.
         result.put(fcdId, ref);
      }
      return result;
   }

   public static List<ServerObjectRef> getServerObjectRef(
         Collection<String> keys,
         String type, String serverUuid) {
      List<ServerObjectRef> sor = new ArrayList<ServerObjectRef>(keys.size());
      for (String key : keys) {
         sor.add(ServerObjectRefUtils.getServerObjectRef(key, type, serverUuid));
      }
      return sor;
   }

   public static Collection<QueryProfileResult> deNormalizeQueryProfileResult(
         Collection<QueryProfileResult> normalizedResult,
         Collection<ServerObjectRef> originaInput,
         Map<String, String> diskToFcd) {

      Map<String, QueryProfileResult> validResultsMap =
            getSorKeyToQueryProfileResult(normalizedResult);
      List<QueryProfileResult> denormalizeResult =
            new ArrayList<QueryProfileResult>(normalizedResult.size());

      // add content to final result list
      for (ServerObjectRef original : originaInput) {
         String entitykey = original.getKey();
         // find QueryProfileResult for the entity key
         QueryProfileResult queryResult = validResultsMap.get(entitykey);
         // Keys that pass through unchanged return their result as is. Only disk keys looked up
         // through the FCD id get a copied result carrying the original disk ref.
         if (queryResult == null) {
            // entity key not found so it must be actual VM disk key
            queryResult = validResultsMap.get(diskToFcd.get(entitykey));
            if (queryResult == null) {
               logger.warn("[deNormalizeQueryProfileResult] " + "QueryProfileResult result is " +
                     "null for {}", original);
               continue;
            }
            queryResult = createQueryProfileResult(queryResult, original);
         }
         denormalizeResult.add(queryResult);
      }
      return denormalizeResult;
   }


   /**
    * Takes a collection of QueryProfileResult objects and returns a map from
    * entity key to QueryProfileResult.
    */
   private static Map<String, QueryProfileResult> getSorKeyToQueryProfileResult(
         Collection<QueryProfileResult> validResults) {
      Map<String, QueryProfileResult> keyToResult = new HashMap<>();
      for (QueryProfileResult result : validResults) {
         keyToResult.put(result.getObject().getKey(), result);
      }
      return keyToResult;
   }

   private static QueryProfileResult createQueryProfileResult(QueryProfileResult original,
         ServerObjectRef objRef) {
      QueryProfileResult result = null;
      // preserve data kept in QueryProfileResultInternal
      if (original instanceof QueryProfileResultInternal) {
         result = new QueryProfileResultInternal(objRef,
               original.getProfileId(),
               original.getFault(),
               ((QueryProfileResultInternal) original).defaultPolicy,
               ((QueryProfileResultInternal) original).getAutoRg());
      } else {
         result = new QueryProfileResult(objRef,
               original.getProfileId(),
               original.getFault());
      }
      return result;
   }


   /**
    * @param vm Virtual machine
    *
    * @return Returns {@link ServerObjectRef} for a VM
    */
   public static ServerObjectRef getServerObjectRef(ManagedObjectReference vm) {
      return new ServerObjectRef(ServerObjectRef.ObjectType.virtualMachine.toString(),
            vm.getValue(), vm.getServerGuid());
   }

   /**
    * @param vm Virtual machine
    * @param diskKey Disk key
    *
    * @return Returns {@link ServerObjectRef} for a virtual disk which belongs to the given VM
    */
   public static ServerObjectRef getServerObjectRef(
         ManagedObjectReference vm, String diskKey) {
      return new ServerObjectRef(ServerObjectRef.ObjectType.virtualDiskId.toString(),
            vm.getValue() + ":" + diskKey, vm.getServerGuid());
   }

   /**
    * Compare two {@link ServerObjectRef}s.
    *
    * @param sor1 First object reference
    * @param sor2 Second object reference
    *
    * @return True if objects are equal
    */
   public static boolean areEquals(ServerObjectRef sor1, ServerObjectRef sor2) {
      return serverObjRefComparator.compare(sor1, sor2) == 0;
   }

   /**
    * A class for comparing two {@link ServerObjectRef}s. It first compares by id. If
    * id is the same, then compares by entity type, and then by server uuid when both
    * have one.
    */
   public static final class ServerObjectRefComparator implements Comparator<ServerObjectRef>,
         Serializable {

      private static final long serialVersionUID = 1L;

      @Override
      public int compare(ServerObjectRef lhs, ServerObjectRef rhs) {
         // Compare by entity id.
         int value = lhs.key.compareTo(rhs.key);
         if (value != 0) {
            return value;
         }

         // Compare by type.
         value = lhs.objectType.compareTo(rhs.objectType);
         if (value != 0) {
            return value;
         }

         // The server uuid is compared only when both sides have one. When either is null, refs
         // equal in key and type compare as 0, so this ordering is not transitive across null and
         // non-null uuids.
         if (lhs.serverUuid != null && rhs.serverUuid != null) {
            value = lhs.serverUuid.compareTo(rhs.serverUuid);
         }

         return value;

      }

   }

}

/*
 * Resolves storage policy data for VMs, virtual disks and placement hubs by combining a policy
 * service, a vCenter query layer, a persistence store and a policy data cache, all injected
 * through setters before use. getEntitySubjects first expands virtualMachineAndDisks refs into VM
 * and disk refs, then batch-queries associated profile ids, batch-retrieves those profiles, and
 * fans out one worker per entity on a shared executor to resolve VM, datastore, backing object and
 * storage namespace. Failures for one entity become error subjects rather than aborting the whole
 * call. aggregateByOwnerID flattens a subprofile, including nested data-service profiles, and
 * groups its capabilities by the set of owners of their namespaces. getHubSubjectsFromHubs fans
 * out the same way for placement hubs, turning failures into compatibility faults.
 */
package com.vmware.spbm.domain.util;

import com.google.common.base.Preconditions;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.compliance.exception.InvalidEntitySubject;
import com.vmware.pbm.exception.NoAssociatedProfileException;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.spbm.domain.policy.CapabilityInstance;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.pbm.placement.PlacementHubSubject;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.util.CommonVpxType;
import com.vmware.sps.vp.IoFilterCapabilityInfo;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.sps.vp.SchemaNamespaceInfo.NamespaceTypeEnum;
import com.vmware.sps.vp.SchemaNamespaceInfo.ProviderInfo;
import com.vmware.sps.vp.StorageIdInfo;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
import com.vmware.vim.binding.pbm.fault.CompatibilityCheckFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides basic tools/processing capabilities to get information about Profiles and
 * related entities.
 */

public class ProfileProcessor {
   private static Logger _logger = LoggerFactory.getLogger(ProfileProcessor.class);

   private PBMService _pbmService;
   private VcQuery _vcQuery;
   private PersistenceManager _persistenceManager;
   /**
    * One pool shared by getEntitySubjects and getHubSubjectsFromHubs; both submit every worker
    * first and then block in the calling thread on each future in turn.
    */
   private ExecutorService _executor =
         ThreadPoolFactory
               .getThreadPool(ThreadPoolFactory.ThreadPoolTypeEnum.VCQUERY);
   private StorageService _storageService;
   private PolicyDataCache _policyDataCache;
   /**
    * Separator for the grouping keys built in getSchemaNamespacesStringToOwnerIds and split again
    * in aggregateByOwnerID; StringUtils.split treats this string as a set of separator characters,
    * so namespace values must not contain '#' to survive the round trip.
    */
   private static final String CONCAT_KEY = "##";
   /**
    * Only these two object types are sent to the associated-profile query; refs of any other type
    * are logged and left out of it.
    */
   private static final Set<String> validEntityTypesForAssociations;
   static {
      validEntityTypesForAssociations = new HashSet<String>();
      validEntityTypesForAssociations.add(ObjectType.virtualMachine.toString());
      validEntityTypesForAssociations.add(ObjectType.virtualDiskId.toString());
   }

   /**
    * None of these setters checks for null; every collaborator must be set before the first call
    * that uses it, or that call fails with a NullPointerException.
    */
   public void setVcQuery(VcQuery vcQuery) {
      _vcQuery = vcQuery;
   }

   public void setPbmService(PBMService pbmService) {
      _pbmService = pbmService;
   }

   public void setPersistenceManager(PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
   }

   public void setStorageService(StorageService storageService) {
      _storageService = storageService;
   }

   public void setPolicyDataCache(PolicyDataCache policyDataCache) {
      _policyDataCache = policyDataCache;
   }

   /**
    * Compares the ref's object type string with the enum constant names registered in the static
    * block.
    */
   private boolean isValidSorType(ServerObjectRef sor) {
      return validEntityTypesForAssociations.contains(sor.getObjectType());
   }

   /**
    * Returns a map from entity key to its first associated profile id, built from a single batched
    * remote query. Entities with no profile are absent from the map, and with no valid entities no
    * remote call is made and the map is empty. Keys are the ref keys alone, without server UUID,
    * so two refs sharing a key map to whichever result comes last.
    */
   private Map<String, String> getEntityProfileId(Set<ServerObjectRef> entities)
         throws InterruptedException, ExecutionException {
      // queryAssociatedProfiles fills this future asynchronously; f.get() below blocks until the
      // result or failure arrives.
      Future<QueryProfileResult[]> f = new BlockingFuture<QueryProfileResult[]>();
      Map<String, String> result = new HashMap<String, String>();
      List<ServerObjectRef> validTypeEntities = new ArrayList<ServerObjectRef>();
      for (ServerObjectRef entity : entities) {
         if (!isValidSorType(entity)) {
            _logger.error("Invalid entity type {} for entity {}", entity.getObjectType(), entity);
            continue;
         } else {
            validTypeEntities.add(entity);
         }
      }
      if (validTypeEntities.size() > 0) {
         _pbmService
               .getProfileManager()
               .queryAssociatedProfiles(
                     validTypeEntities.toArray(new ServerObjectRef[validTypeEntities.size()]), f);
         QueryProfileResult[] profileResultList = f.get();
         for (QueryProfileResult profileResult : profileResultList) {
            ProfileId[] profileId = profileResult.getProfileId();

            /*
             * A QueryProfileResult could potentially have multiple ProfileIds. Only the first
             * one is used.
             */
            if (profileId != null && profileId.length > 0) {
               String profileID = profileId[0].getUniqueId();
               // A null object or key throws a NullPointerException that propagates out of
               // getEntitySubjects and fails the whole call, not just one entity.
               Preconditions.checkNotNull(profileResult.getObject(), "entity cannot be null");

               String entityKey = profileResult.getObject().getKey();
               Preconditions.checkNotNull(entityKey, "entityKey cannot be null");

               result.put(entityKey, profileID);
            }
         }
      }

      return result;
   }

   /**
    * This method returns a Map of ProfileIds (Profile UUID) to Profiles for the given
    * ProfileIds.
    */
   public Map<String, Profile> getProfileIdsToProfiles(Set<String> profileIds) throws Exception {
      // Ids go into the array in set iteration order, and one retrieveContent call fetches all of
      // them; an empty set still makes the call with an empty array. Null entries in the reply are
      // skipped, so an id the service cannot resolve is simply missing from the map.
      Map<String, Profile> result = new HashMap<String, Profile>();
      Future<com.vmware.vim.binding.pbm.profile.Profile[]> f =
            new BlockingFuture<com.vmware.vim.binding.pbm.profile.Profile[]>();
      ProfileId[] profileIDs = new ProfileId[profileIds.size()];
      int i = 0;
      for (String profileId : profileIds) {
         ProfileId id = new ProfileId(profileId);
         profileIDs[i++] = id;
      }
      _pbmService.getProfileManager().retrieveContent(profileIDs, f);
      try {
         com.vmware.vim.binding.pbm.profile.Profile[] profiles =
               f.get();
         Preconditions.checkNotNull(profiles, "profile array cannot be null");
         for (com.vmware.vim.binding.pbm.profile.Profile profile : profiles) {
            Profile domainProfile = null;
            if (profile != null) {
               domainProfile = Profile.convertToDomainProfile(profile);
               result.put(domainProfile.getProfileId(), domainProfile);
            }
         }
      } catch (Exception ex) {
         _logger.error("error getting profiles from profile IDs", ex);
         // Rethrown unchanged after logging, so callers see the original exception type.
         throw ex;
      }
      return result;
   }

   /**
    * Fetches a single profile through the batch method and returns the first map value; if the
    * service returned nothing, next() throws NoSuchElementException.
    */
   private Profile getProfileIdToProfile(String profileId) throws Exception {
      Set<String> profileIds = new HashSet<String>();
      profileIds.add(profileId);
      Map<String, Profile> profiles = getProfileIdsToProfiles(profileIds);
      return profiles.values().iterator().next();
   }

   /**
    * This method takes a subprofile and returns a set of any CapabilityInstances it contains or a
    * subcomponent subprofile contains.
    */

   public Set<CapabilityInstance> flattenSubProfile(SubProfile subprofile) throws Exception {
      Set<CapabilityInstance> result = new HashSet<CapabilityInstance>();
      for (CapabilityInstance capability : subprofile.getCapabilityInstances()) {
         String namespace = capability.getNamespace().getValue();
         if ("com.vmware.storageprofile.dataservice".equals(namespace)) {
            /*
             * Flattening nested component Profiles
             */
            String profileid = capability.getId();
            Profile domainProfile = getProfileIdToProfile(profileid);
            Set<CapabilityInstance> dspInstances =
                  flattenSubProfile(domainProfile.getSubProfiles().get(0));
            result.addAll(dspInstances);
         } else {
            result.add(capability);
         }
      }
      _logger.trace("[flattenSubProfile]: flattened subprofile for {}:{}", subprofile, result);
      return result;
   }

   /**
    * Any virtualMachineAndDisks type of ServerObjectRef is expanded to the individual VM and
    * disk ServerObjectRef.
    * 
    * @return Set<EntitySubject> for any ServerObjectRefs that could not be expanded because of an
    *         exception.
    */
   private Set<EntitySubject> expandEntities(Set<ServerObjectRef> entityList) {

      List<ManagedObjectReference> entitiesToExpand = new LinkedList<ManagedObjectReference>();
      Iterator<ServerObjectRef> iterator = entityList.iterator();
      while (iterator.hasNext()) {
         ServerObjectRef entityId = iterator.next();
         if (entityId.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachineAndDisks.name())) {
            entitiesToExpand.add(new ManagedObjectReference(CommonVpxType.VM_TYPE, entityId.getKey(), entityId.getServerUuid()));
            // Removal goes through the iterator so the set can change during iteration;
            // replacements are added only after this loop ends.
            iterator.remove();
         }
      }

      if (!entitiesToExpand.isEmpty()) {
         _logger.debug("There are {} ServerObjectRef.virtualMachineAndDisks entities to expand",
               entitiesToExpand.size());

         Map<String, List<String>> vmToDisksMap = null;
         try {
            vmToDisksMap = _vcQuery.getDiskKeysForVms(entitiesToExpand);
         } catch (Exception e) {
            _logger
                  .debug(
                        "Encountered {} while retrieving disk keys for virtualMachineAndDisks type ServerObjectRefs",
                        e);
            // The refs being expanded were already removed from entityList above, so on this
            // failure they appear in the final result only as these error subjects.
            return ComplianceUtil.getErrorEntitySubjects(entitiesToExpand, e);
         }

         for (ManagedObjectReference entityToExpand : entitiesToExpand) {
            String vmMoValue = entityToExpand.getValue();
            _logger.trace("Expanding {} with type VirtualMachineAndDisks to individual items.",
                  vmMoValue);

            // VM ServerObjectRef
            ServerObjectRef sor = PBMUtils.getServerObjectRef(entityToExpand);
            // Example: VM vm-12 whose disk keys are 2000 and 2001 becomes three refs: one VM ref
            // and two disk refs built from the same VM moref and each disk key.
            entityList.add(sor);
            _logger.trace("Adding VM config {} to entityList.", sor);

            // VM disk ServerObjectRefs
            if (vmToDisksMap.get(vmMoValue) != null) {
               for (String diskKey : vmToDisksMap.get(vmMoValue)) {
                  ServerObjectRef diskSor = PBMUtils.getServerObjectRef(entityToExpand, diskKey);
                  _logger.trace("Adding disk {} to entityList.", diskSor);
                  entityList.add(diskSor);
               }
            }
         }
      }

      return null;
   }

   /**
    * Constructs the EntitySubject for the given ServerObjectRefs. If any exceptions occur on the
    * individual ServerObjectRef computation, they are returned as part of EntitySubject.
    *
    * @param entityList has to be non-null.
    */
   public Set<EntitySubject> getEntitySubjects(Set<ServerObjectRef> entityList)
         throws Exception {

      // Must run before the profile query so that refs produced by expansion are included in it;
      // entityList therefore has to be a mutable set.
      Set<EntitySubject> entitySubjectsWithFaults = expandEntities(entityList);

      Map<String, String> profileIDMap = getEntityProfileId(entityList);
      // Copying the values into a set means each shared profile is retrieved only once.
      Set<String> profileIds = new HashSet<String>(profileIDMap.values());
      Map<String, Profile> profileMap = getProfileIdsToProfiles(profileIds);
      Map<ServerObjectRef, java.util.concurrent.Future<EntitySubject>> entitySubjectList =
            new HashMap<ServerObjectRef, java.util.concurrent.Future<EntitySubject>>();

      for (final ServerObjectRef entity : entityList) {
         // Each worker reads profileIDMap and profileMap, which are fully built before any
         // submission and only read afterwards.
         Callable<EntitySubject> worker = new Callable<EntitySubject>() {
            public EntitySubject call() throws Exception {
               ManagedObjectReference vm = new ManagedObjectReference();
               String diskKey = null;
               ManagedObjectReference datastoreMoref = null;
               String vmInstanceUuid = null;
               // Created before the try block so that fields set before a failure stay on the
               // subject, which then carries the error cause.
               EntitySubject subject = new EntitySubject(entity, null, null, null);

               try {
                  String profileId;
                  // For disk refs the key is split by PBMUtil.parseVirtualDiskKey; the pair's key
                  // becomes the VM moref value and its value the disk key used for the datastore
                  // and UUID lookups.
                  if (entity.getObjectType().equals(ObjectType.virtualDiskId.toString())) {
                     KeyValue kv = PBMUtil.parseVirtualDiskKey(entity.getKey());
                     vm.setType(VcInventoryUtil.Type.VirtualMachine.toString());
                     vm.setValue(kv.getKey());
                     diskKey = kv.getValue();
                  } else if (entity.getObjectType().equals(ObjectType.virtualMachine.toString())) {
                     vm.setType(VcInventoryUtil.Type.VirtualMachine.toString());
                     vm.setValue(entity.getKey());

                     // query the VM instance UUID for VMs.
                     vmInstanceUuid = _vcQuery.getVmInstanceUuid(vm.getValue());
                     Preconditions.checkArgument(vmInstanceUuid != null, "Invalid entity: %s",
                           new Object[] { entity.getKey() });
                     subject.setVmInstanceUuid(vmInstanceUuid);
                  } else
                     throw new IllegalArgumentException("Invalid entity type");

                  // fetch the profile
                  profileId = profileIDMap.get(entity.getKey());
                  if (profileId == null) {
                     throw new NoAssociatedProfileException("profileID is null for entity "
                           + entity.getKey());
                  }
                  // Missing when retrieveContent did not return this id or returned a null entry
                  // for it.
                  Profile profile = profileMap.get(profileId);
                  if (profile == null) {
                     throw new NoAssociatedProfileException("profile is null for entity "
                           + entity.getKey() + " profileId " + profileId);
                  }
                  subject.setProfile(profile);

                  // fetch the datastore
                  if (entity.getObjectType().equals(ObjectType.virtualDiskId.toString())) {
                     datastoreMoref = _vcQuery.queryVmDiskDatastore(vm, diskKey);
                  } else if (entity.getObjectType().equals(ObjectType.virtualMachine.toString())) {
                     datastoreMoref = _vcQuery.queryVmHomeDatastore(vm);
                  } else
                     throw new IllegalArgumentException("Invalid entity type");
                  Preconditions.checkArgument(datastoreMoref != null,
                        "datastoreMoref is null for given vm/disk %s", new Object[] { vm });

                  String dsType = _vcQuery.getDatastoreType(datastoreMoref.getValue());
                  // Any datastore type that DatastoreType.isLegacy rejects counts as object-based,
                  // and only those subjects get a backing object id.
                  boolean isObjectBasedStorage = !DatastoreType.isLegacy(dsType);
                  subject.setOnObjectBasedStorage(isObjectBasedStorage);

                  if (isObjectBasedStorage) {
                     String vmObject = getBackingObjectInfoId(entity, vm, datastoreMoref);
                     subject.setVmObject(vmObject);
                  }

                  List<String> storageIds = _vcQuery.getStorageIds(datastoreMoref);
                  Preconditions.checkArgument(storageIds != null,
                        "storageIds is null for given vm/disk %s", new Object[] { vm });
                  Preconditions.checkArgument(!storageIds.isEmpty(),
                        "no storageIds found for given vm/disk %s", new Object[] { vm });

                  // Get the schema namespace associated with this storage id. If not
                  // available look for next storage id. Picking the first available
                  // schema namespace.
                  for (String storageId : storageIds) {
                     subject.setStorageId(storageId);
                     String namespace = _policyDataCache.fetchPersistenceNamespace(storageId);
                     if (namespace != null) {
                        subject.setSchemaNamespace(namespace);
                        break;
                     }
                  }
               } catch (Exception ex) {
                  InvalidEntitySubject iesException = getInvalidEntitySubjectException(ex);
                  subject.setErrorCause(iesException);
                  _logger.debug(
                        "[getEntitySubjects]: Invalid entity subject: {}, exception: {}",
                        subject, ex);
               }
               return subject;
            }
         };

         java.util.concurrent.Future<EntitySubject> submit = _executor.submit(worker);
         entitySubjectList.put(entity, submit);
      }
      Set<EntitySubject> result = new HashSet<EntitySubject>();
      // Waits on each future in map order; the loop ends only after the slowest worker has
      // finished.
      for (Entry<ServerObjectRef, java.util.concurrent.Future<EntitySubject>> future : entitySubjectList.entrySet()) {
         ServerObjectRef key = future.getKey();
         try {
            java.util.concurrent.Future<EntitySubject> value = future.getValue();
            result.add(value.get());
         } catch (Exception e) {
            // Unwraps ExecutionException so the error subject reports the underlying cause rather
            // than the executor wrapper.
            if (e instanceof ExecutionException) {
               e = new Exception(e.getCause());
            }
            _logger.error("Exception occurred getting entity details", e);
            result.add(ComplianceUtil.getErrorEntitySubject(key, e));
         }
      }

      // Adds the subjects for refs whose disk expansion failed, which were not processed by any
      // worker.
      if (entitySubjectsWithFaults != null) {
         result.addAll(entitySubjectsWithFaults);
      }

      return result;
   }

   /**
    * Only the message of a non-InvalidEntitySubject exception is passed on, not the exception
    * itself.
    */
   private InvalidEntitySubject getInvalidEntitySubjectException(Exception ex) {
      /*
       * If it is a fault exception then return the exception as it is. If some other exception then wrap it into an invalid entity Supject exception.
       */

      InvalidEntitySubject iesException = null;
      if (ex instanceof InvalidEntitySubject) {
         iesException = (InvalidEntitySubject) ex;
      } else {
         iesException = new InvalidEntitySubject(ex.getMessage());
      }

      return iesException;

   }

   /**
    * Per-owner accumulator filled in aggregateByOwnerID: the set of namespace types and the union
    * of provider infos across all namespaces of that owner, plus the line of service from the last
    * namespace processed.
    */
   private class OwnerInfo {
      Set<NamespaceTypeEnum> type;
      Set<ProviderInfo> providerInfo;
      String lineOfService;

      private OwnerInfo() {
         type = new HashSet<NamespaceTypeEnum>();
         providerInfo = new HashSet<ProviderInfo>();
      }
   }

   /**
    * Groups the flattened capabilities by namespace value; each returned set is non-empty.
    */
   private Map<String, Set<CapabilityInstance>> aggregateByNamespace(SubProfile subprofile)
         throws Exception {
      Map<String, Set<CapabilityInstance>> result = new HashMap<String, Set<CapabilityInstance>>();
      Set<CapabilityInstance> capabilities = flattenSubProfile(subprofile);
      for (CapabilityInstance item : capabilities) {
         String schemaNamespace = item.getNamespace().getValue();
         Set<CapabilityInstance> instances = result.get(schemaNamespace);
         if (instances == null) {
            instances = new HashSet<CapabilityInstance>();
            result.put(schemaNamespace, instances);
         }
         instances.add(item);
      }
      return result;
   }

   /**
    * Gives owners with identical namespace sets the same key, so they end up grouped together.
    * Because the namespace sets are TreeSets, the join is in sorted order. Example: owners o1 and
    * o2, both with {nsA, nsB}, give "2##nsA##nsB" -> {o1, o2}. Owner ids go into TreeSets so their
    * order within a group is stable.
    */
   private Map<String, Set<String>> getSchemaNamespacesStringToOwnerIds(
         Map<String, Set<String>> ownerIdToSchemaNamespace) {

      Map<String, Set<String>> result = new HashMap<String, Set<String>>();

      for (String OwnerId : ownerIdToSchemaNamespace.keySet()) {
         Set<String> namespaces = ownerIdToSchemaNamespace.get(OwnerId);

         // The namespace count leads the key; the caller sorts these keys as plain strings, count
         // prefix first.
         String key = namespaces.size() + CONCAT_KEY
               + StringUtils.join(namespaces, CONCAT_KEY);
         Set<String> OwnerIds = result.get(key);
         if (OwnerIds == null) {
            OwnerIds = new TreeSet<String>();
            result.put(key, OwnerIds);
         }
         OwnerIds.add(OwnerId);
      }
      return result;
   }

   /** Creates namespace info by aggregating same owners */
   public Map<SchemaNamespaceInfo, Set<CapabilityInstance>> aggregateByOwnerID(
         SubProfile subprofile) throws Exception {
      Map<String, Set<CapabilityInstance>> schemaNamespaceToCapabilityInstances =
            aggregateByNamespace(subprofile);
      Map<String, Set<String>> ownerIdToSchemaNamespace = new HashMap<String, Set<String>>();
      Map<String, Set<String>> schemaNamespaceToOwnerId = new HashMap<String, Set<String>>();
      Map<String, OwnerInfo> ownerIdToInfo = new HashMap<String, OwnerInfo>();

      for (String schemaNamespace : schemaNamespaceToCapabilityInstances.keySet()) {
         // The cache must return info with owner ids for every namespace in the profile, or this
         // loop throws a NullPointerException.
         SchemaNamespaceInfo schemaNamespaceInfo = _policyDataCache.fetchNamespaceInfo(schemaNamespace);
         Set<String> ownerIds = schemaNamespaceInfo.getOwnerIds();
         for (String owner : ownerIds) {
            OwnerInfo info = ownerIdToInfo.get(owner);
            if (info == null) {
               info = new OwnerInfo();
               ownerIdToInfo.put(owner, info);
            }
            info.type.add(schemaNamespaceInfo.getNamespaceType());
            info.providerInfo.addAll(schemaNamespaceInfo.getProviderInfos());
            // Overwritten for each namespace the owner appears in, so the last namespace visited
            // wins.
            info.lineOfService = schemaNamespaceInfo.getLineOfService();
         }

         // Beyond recording owners, this map's keys serve below as the set of namespaces not yet
         // claimed by any group.
         Set<String> currentOwnerIds = schemaNamespaceToOwnerId.get(schemaNamespace);
         if (currentOwnerIds == null) {
            currentOwnerIds = new TreeSet<String>();
            schemaNamespaceToOwnerId.put(schemaNamespace, currentOwnerIds);
         }
         currentOwnerIds.addAll(ownerIds);

         for (String id : ownerIds) {
            Set<String> currentNamespaces = ownerIdToSchemaNamespace.get(id);
            if (currentNamespaces == null) {
               currentNamespaces = new TreeSet<String>();
               ownerIdToSchemaNamespace.put(id, currentNamespaces);
            }
            currentNamespaces.add(schemaNamespace);
         }
      }

      // Sort on this list of owner Ids with more namespaces first
      Map<String, Set<String>> schemaNamespacesStringToOwnerIds =
            getSchemaNamespacesStringToOwnerIds(ownerIdToSchemaNamespace);
      String[] sortedKeys =
            schemaNamespacesStringToOwnerIds.keySet().toArray(new String[0]);
      // Descending string order decides which owner group claims a shared namespace first.
      Arrays.sort(sortedKeys, Collections.reverseOrder());

      // Aggregate matched schema namespaces across keys
      Map<Set<String>, Set<CapabilityInstance>> aggreagtedOwnerIdMap =
            new HashMap<Set<String>, Set<CapabilityInstance>>();
      for (String key : sortedKeys) {
         Set<String> OwnerIds = schemaNamespacesStringToOwnerIds.get(key);
         // The leading count token is never a key of schemaNamespaceToOwnerId, so the check below
         // skips it.
         String[] keynamespaces = StringUtils.split(key, CONCAT_KEY);
         boolean isDelete = false;
         Set<CapabilityInstance> instances = new HashSet<CapabilityInstance>();
         for (String namespace : keynamespaces) {
            if (schemaNamespaceToOwnerId.get(namespace) != null) {
               // Removing the namespace claims it, so no later key can assign the same
               // capabilities to another group.
               schemaNamespaceToOwnerId.remove(namespace);
               instances.addAll(schemaNamespaceToCapabilityInstances.get(namespace));
               isDelete = true;
            }
         }
         // A group whose namespaces were all claimed by earlier keys produces no entry.
         if (isDelete) {
            // Each owner appears under exactly one key, so these owner sets are disjoint and never
            // collide as map keys.
            aggreagtedOwnerIdMap.put(OwnerIds, instances);
         }
      }

      Map<SchemaNamespaceInfo, Set<CapabilityInstance>> finalResult =
            new HashMap<SchemaNamespaceInfo, Set<CapabilityInstance>>();

      for (Entry<Set<String>, Set<CapabilityInstance>> entry : aggreagtedOwnerIdMap.entrySet()) {
         SchemaNamespaceInfo namespaceInfo =
               getSchemaNamespaceInfoFromOwners(entry.getKey(), ownerIdToInfo);
         finalResult.put(namespaceInfo, entry.getValue());
      }

      return finalResult;
   }

   /**
    * Builds one namespace info for an owner group: all owner ids, the union of their provider
    * infos, a namespace type merged across all their types, and the line of service of the last
    * owner in iteration order. It throws if no type could be merged or the group is empty.
    */
   private SchemaNamespaceInfo getSchemaNamespaceInfoFromOwners(
         Set<String> ownerIds, Map<String, OwnerInfo> ownerIdToInfo) {
      SchemaNamespaceInfo info = new SchemaNamespaceInfo();
      for (String ownerID : ownerIds) {
         info.addOwnerId(ownerID);
         OwnerInfo owner = ownerIdToInfo.get(ownerID);
         for (ProviderInfo providerInfo : owner.providerInfo) {
            info.addProviderInfo(providerInfo);
         }
         // Merging starts from the info's current type, so types carry over from the previously
         // processed owners.
         NamespaceTypeEnum src = info.getNamespaceType();
         for (NamespaceTypeEnum dest : owner.type) {
            src = mergeNamespaceTypes(src, dest);
         }
         info.setNamespaceType(src);
         info.setLineOfService(owner.lineOfService);
      }
      PBMUtils.assertNotNull(info.getNamespaceType(), "namespaceType");
      Preconditions.checkArgument(info.getOwnerIds().size() != 0);
      return info;
   }

   /**
    * Retrieves the placement hub subject for each given placement hub. Utilizes the executor
    * service.
    */
   public Map<PlacementHub, PlacementHubSubject> getHubSubjectsFromHubs(
         List<PlacementHub> hubs) {
      Map<PlacementHub, java.util.concurrent.Future<PlacementHubSubject>> hubSubjectMap =
            new HashMap<PlacementHub, java.util.concurrent.Future<PlacementHubSubject>>();

      for (final PlacementHub hub : hubs) {
         Callable<PlacementHubSubject> worker = new Callable<PlacementHubSubject>() {
            public PlacementHubSubject call() throws Exception {
               ManagedObjectReference datastoreMoref = new ManagedObjectReference(hub.getHubType(), hub.getHubId(), null);

               List<String> storageIds =
                     _vcQuery.getStorageIds(datastoreMoref);
               Preconditions.checkArgument(storageIds != null && !storageIds.isEmpty(),
                     "Storage Id array is null or empty for %s", new Object[] { datastoreMoref });

               PlacementHubSubject subject = new PlacementHubSubject(hub);
               for (String storageId : storageIds) {
                  StorageIdInfo storageInfo = _policyDataCache.fetchStorageIdInfo(storageId);
                  if (storageInfo != null) {
                     subject.setStorageInfo(storageInfo);
                  }
               }
               return subject;
            }
         };

         java.util.concurrent.Future<PlacementHubSubject> submit = _executor.submit(worker);
         hubSubjectMap.put(hub, submit);
      }

      Map<PlacementHub, PlacementHubSubject> result = PBMUtils.newPlacementHubMap();
      for (Entry<PlacementHub, java.util.concurrent.Future<PlacementHubSubject>> future : hubSubjectMap.entrySet()) {
         PlacementHub hub = future.getKey();
         try {
            java.util.concurrent.Future<PlacementHubSubject> value = future.getValue();
            result.put(hub, value.get());
         } catch (Exception e) {
            if (e instanceof ExecutionException) {
               // Unwraps ExecutionException so the fault is derived from the worker's real
               // failure.
               e = new Exception(e.getCause());
            }
            _logger.error("Exception occurred getting entity details", e);

            PlacementHubSubject hubSubject = new PlacementHubSubject(hub);

            // If the hub has encountered an exception set the faults.
            CompatibilityCheckFault fault =
                  ExceptionUtil.convertToFaultType(e, CompatibilityCheckFault.class);
            fault.setHub(hub);

            hubSubject.setError(fault);
            result.put(hub, hubSubject);
         }
      }

      return result;
   }

   /**
    * Merge rules: null with X gives X, X with X gives X, X with null gives X, and any pair
    * containing PERSISTENCE gives PERSISTENCE. Any other two distinct types throw
    * IllegalArgumentException. Example: PERSISTENCE with INTERNAL_VAIO_DATA_SERVICE gives
    * PERSISTENCE.
    */
   private NamespaceTypeEnum mergeNamespaceTypes(NamespaceTypeEnum namespace1,
         NamespaceTypeEnum namespace2) {
      if (namespace1 == null || namespace1.equals(namespace2)) return namespace2;

      if (namespace2 == null) return namespace1;

      if (namespace1.equals(NamespaceTypeEnum.PERSISTENCE)
            || namespace2.equals(NamespaceTypeEnum.PERSISTENCE))
         return NamespaceTypeEnum.PERSISTENCE;
      else
         throw new IllegalArgumentException("Invalid namespace types: " + namespace1 + ","
               + namespace2);
   }

   /**
    * The cache must return info for the namespace; a null reply throws a NullPointerException.
    */
   public boolean isInternalVaioNamespace(String namespace) {
      SchemaNamespaceInfo schemaNamespaceInfo = _policyDataCache.fetchNamespaceInfo(namespace);
      return NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE.equals(schemaNamespaceInfo
            .getNamespaceType());
   }

   /**
    * Returns null when no IO filter capability info is persisted under this id.
    */
   public String getVibId(String ioFilterCapabilityId) {
      VersionedObject<IoFilterCapabilityInfo> ioFilterCapInfoVo =
            _persistenceManager.getIoFilterCapabilityInfo(ioFilterCapabilityId);
      if (ioFilterCapInfoVo != null) {
         return ioFilterCapInfoVo.getValue().getVibId();
      } else {
         return null;
      }
   }

   /**
    * Fails with IllegalArgumentException at the first capability whose id has no persisted vib id,
    * so the map is returned only when every instance resolves.
    */
   public Map<CapabilityInstance, String> getVibIds(Set<CapabilityInstance> capabilityInstances) {
      Map<CapabilityInstance, String> result =
            new HashMap<CapabilityInstance, String>(capabilityInstances.size());
      for (CapabilityInstance capabilityInstance : capabilityInstances) {
         String vibId = getVibId(capabilityInstance.getId());
         Preconditions.checkArgument(vibId != null, "Vib Id is null for capability Instance %s",
               new Object[] { capabilityInstance.getId() });
         result.put(capabilityInstance, vibId);
      }
      return result;
   }

   /**
    * Returns list of all the specified IoFilterCapabilityInfo.
    *
    * @return
    *         List of IoFilterCapabilityInfo.
    */
   public List<IoFilterCapabilityInfo> getIoFilterCapabilityInfos() {
      // Unwraps each versioned entry, keeping the order of the persistence manager's list.
      List<IoFilterCapabilityInfo> ioFilterCapInfoList = new ArrayList<IoFilterCapabilityInfo>();
      for (VersionedObject<IoFilterCapabilityInfo> ioFilterCapInfoVo : _persistenceManager
            .getIoFilterCapabilityInfoList()) {
         ioFilterCapInfoList.add(ioFilterCapInfoVo.getValue());
      }
      return ioFilterCapInfoList;
   }

   /**
    * Returns the backing object info ID for the specified entity.
    */
   private String getBackingObjectInfoId(
         ServerObjectRef entity,
         ManagedObjectReference vmMoref,
         ManagedObjectReference datastoreMoRef) {
      // Called from the entity worker after the datastore was resolved, so these checks guard the
      // object-based storage path.
      Preconditions.checkArgument(null != datastoreMoRef, "Null datastore moRef received.");

      String objType = entity.objectType;

      if (ObjectType.virtualMachine.name().equals(objType) ||
            ObjectType.virtualDiskId.name().equals(objType)) {
         Preconditions.checkArgument(null != vmMoref,
               "VM moRef cannot be null for virtualMachine or virtualDiskId object type.");
      }

      String backingObjectInfoId = null;

      // valueOf throws IllegalArgumentException for an unknown type string; known but unsupported
      // types reach the default branch, keep a null id, and then fail the check below.
      ObjectType objTypeEnum = ObjectType.valueOf(objType);
      switch (objTypeEnum) {
         case virtualMachine:
            backingObjectInfoId = _vcQuery.queryVmHomeUuid(vmMoref);
            break;
         case virtualDiskId:
            KeyValue kv = PBMUtil.parseVirtualDiskKey(entity.getKey());
            String diskKey = kv.getValue();
            // The disk UUID is looked up by VM moref value and disk key parsed from the ref key.
            backingObjectInfoId = _vcQuery.getVirtualDiskUuid(kv.getKey(), diskKey);
            break;
         default:
            _logger.warn("[getBackingObjectInfoId] Operation not supported for entity {}.", entity);
            break;
      }

      // An empty string is rejected the same as null, so the caller never stores a blank backing
      // object id.
      Preconditions.checkArgument(StringUtils.isNotEmpty(backingObjectInfoId),
            "Could not find any backing object info ID for entity %s and datastore %s.", entity,
            datastoreMoRef);

      return backingObjectInfoId;
   }

   public PBMService getPbmService() {
      // Each getter asserts that its collaborator was set; with assertions disabled a null is
      // returned unchecked.
      assert _pbmService != null;
      return _pbmService;
   }

   public VcQuery getVcQuery() {
      assert _vcQuery != null;
      return _vcQuery;
   }

   public PersistenceManager getPersistenceManager() {
      assert _persistenceManager != null;
      return _persistenceManager;
   }

   public StorageService getStorageService() {
      assert _storageService != null;
      return _storageService;
   }

   public PolicyDataCache getPolicyDataCache() {
      assert _policyDataCache != null;
      return _policyDataCache;
   }

}

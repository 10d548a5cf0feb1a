/*
 * Merges entity-to-policy association data from three sources. A delegate persistence manager
 * covers ordinary entities, the storage service's policy manager (the VP) covers file shares, and
 * per-container policy queries cover vsanObjectId entities when the vsanObjectSupport feature is
 * on. Public lookups split the request by object type, send each part to its matching source and
 * append all results into one list, which is logged in batches at trace level. File share and
 * per-profile container queries run as Callables on a shared executor, and each is joined with its
 * own five-minute wait. Lookups of individual vsan objects run as a parallel stream inside a
 * separate ForkJoinPool. storageService is assigned only in setStorageService, so every VP path
 * needs that setter called first.
 */
package com.vmware.pbm.persistence.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.vmware.pbm.persist.provider.CapabilityBasedProfileProvider;
import com.vmware.pbm.persistence.AssociationPersistenceManager;
import com.vmware.pbm.persistence.exception.PersistenceOperationException;
import com.vmware.pbm.profile.BackingObjectIdToDsMorefCache;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.spbm.domain.policy.Entity;
import com.vmware.sps.pbm.StorageService;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.storage.common.data.policy.association.AssociatedObject;
import com.vmware.vim.storage.common.data.policy.association.AssociatedObjectResult;
import com.vmware.vim.storage.common.data.policy.association.AssociatedObjectSpec;
import com.vmware.vim.storage.common.data.policy.association.AssociatedPolicy;
import com.vmware.vim.storage.common.data.policy.association.AssociatedPolicyResult;
import com.vmware.vim.storage.common.data.policy.association.AssociatedPolicySpec;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.BatchLogger;
import com.vmware.vim.storage.common.logging.Level;
import com.vmware.vim.storage.common.logging.LoggerUtil;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.logging.StringHelper;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vasa.NotSupported;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ====== Key features ======
 * 1. Association data is fetched from the DB as well as from the VASA provider / vSAN VP
 *
 * ====== Failure conditions ======
 * 1. Errors reported by the VP for individual results are logged and processing continues.
 * 2. All other failures abort the current association data operation, e.g.
 *      - Failure starting a task in the executorService
 *      - Timeout waiting for a task result from the executorService (wait timeout is 5 minutes)
 */
@Component("associationPersistenceManager")
public class AssociationPersistenceManagerImpl implements AssociationPersistenceManager {

   private static final Logger log = SPSLoggerFactory
         .getLogger(AssociationPersistenceManagerImpl.class);

   /**
    * Labels passed to logAssociationData so trace output shows whether a batch holds only the
    * delegate's entries or the merged result.
    */
   private static final String DB_DATA = "DB";
   private static final String FINAL_DATA = "Final";
   /**
    * Shared by batchLogger and the trace partitions; for example, 1200 entries are logged as
    * batches of 500, 500 and 200.
    */
   private static final int ASSOCIATION_LOGGING_BATCH_SIZE = 500;

   private BatchLogger              batchLogger;
   /**
    * Serves every ref that is neither a file share nor a feature-enabled vsanObjectId, plus the
    * disk and paginated lookups.
    */
   private AssociationPersistenceManager kvPersistenceManager;
   /**
    * Package-private; its findKeys() supplies the profile ids fanned out to the VP in
    * getAllEntityAssociationData.
    */
   CapabilityBasedProfileProvider   capabilityBasedProfileProvider;
   private VcQuery                  vcQuery;
   private StorageService           storageService;
   /**
    * One pool serves both fan-out helpers; their futures are cancelled with interruption when any
    * sibling task fails.
    */
   private ExecutorService          executor           = ThreadPoolFactory
                                                            .getThreadPool(ThreadPoolFactory.ThreadPoolTypeEnum.VENDOR_PROVIDER);

   /**
    * The vsan-object parallel stream is started inside a task submitted here, so its parallel work
    * runs in this pool instead of the common pool.
    */
   private ForkJoinPool parallelStreamExecutor =
      ThreadPoolFactory.getThreadPoolForParallelStreams();

   /**
    * Injected by Spring field injection, not through the constructor; it maps a backing object id
    * to an entry whose getValue() is passed to vcQuery.getContainerId.
    */
   @Autowired
   private BackingObjectIdToDsMorefCache backingObjectIdToDsMorefCache;

   /**
    * Constructor.
    * @param persistenceManager
    * @param cbpProvider
    * @param vcQuery
    * @param batchLogger
    */
   public AssociationPersistenceManagerImpl(
         AssociationPersistenceManager persistenceManager,
         CapabilityBasedProfileProvider cbpProvider,
         VcQuery vcQuery,
         BatchLogger batchLogger) {
      kvPersistenceManager = persistenceManager;
      capabilityBasedProfileProvider = cbpProvider;
      this.vcQuery = vcQuery;
      this.batchLogger = batchLogger;
   }

   /**
    * The only place storageService is set; the file share and vsan object paths dereference it
    * without a null check.
    */
   public void setStorageService(StorageService storageService) {
      this.storageService = storageService;
   }

   @Override
   public VersionedObject<EntityAssociationData> getAssociationData(
         ServerObjectRef sor) {
      // Runs outside the try block, so a null ref surfaces as IllegalArgumentException rather than
      // PersistenceOperationException.
      Preconditions.checkArgument(sor != null, "Invalid null entity");
      log.info("Fetching association information for {}", sor);

      try {
         // The type string picks the source: file share first, then vsanObjectId only while the
         // feature is on, and otherwise the delegate.
         if (sor.getObjectType().equals(ServerObjectRef.ObjectType.fileShareId.toString())) {
            List<VersionedObject<EntityAssociationData>> fsEntityAssociationData =
               getAssociationDataForFileShares(Arrays.asList(sor));
            // The batched helpers return an empty list when the VP reports nothing, and that case
            // is mapped to a null result here.
            return fsEntityAssociationData.isEmpty() ? null : fsEntityAssociationData.get(0);
         } else if (Features.isEnabled("vsanObjectSupport")
               && sor.getObjectType().equals(ServerObjectRef.ObjectType.vsanObjectId.toString())) {

            List<VersionedObject<EntityAssociationData>> assocs =
               getVsanObjectAssociationData(Arrays.<ServerObjectRef> asList(sor));
            return assocs.isEmpty() ? null : assocs.get(0);
         } else {
            // vsanObjectId refs also land here whenever vsanObjectSupport is disabled.
            return kvPersistenceManager.getAssociationData(sor);
         }

      } catch (Exception e) {
         // Every failure from any source, including precondition errors raised by the helpers, is
         // logged and rethrown wrapped.
         String errMsg = String.format("Failed to fetch association information for %s", sor);
         log.error(errMsg, e);
         throw new PersistenceOperationException(errMsg, e);
      }
   }

   /**
    * Sends all keys in one spec through a single getAssociatedPolicyV2 call; each result pairs one
    * policy id with the object uuids bound to it, and each uuid is mapped back to its input ref.
    * Collectors.toMap throws IllegalStateException on a repeated key, so two input refs with the
    * same key abort the whole call.
    */
   private List<VersionedObject<EntityAssociationData>> getAssociationDataForFileShares(
      Collection<ServerObjectRef> fileShareSors) throws Exception {

      // Null and empty input both short-circuit before any VP call is made.
      if (CollectionUtils.isEmpty(fileShareSors)) {
         log.debug("[getAssociationDataForFileShares] Null or invalid entity passed, returning null.");
         return Collections.emptyList();
      }

      //prepare the array of object Uuids
      String[] fsObjectUUIDs = fileShareSors.stream()
         .map(fsSor -> fsSor.getKey()).collect(Collectors.toList())
         .toArray(new String[fileShareSors.size()]);

      //prepare associatedPolicySpec for fetching associated spbm policies from VP
      AssociatedPolicySpec associatedPolicySpec = new AssociatedPolicySpec.Builder(
         ServerObjectRef.ObjectType.fileShareId.toString())
         .setObjectUuids(fsObjectUUIDs)
         .build();

      //formulate an objectUUID to ServerObjectRef HashMap for later use
      Map<String, ServerObjectRef> objUUIDtoSOR = fileShareSors
         .stream()
         .collect(Collectors.toMap(fsSor -> fsSor.key, fsSor -> fsSor));
      AssociatedPolicyResult[] fsPolicyResults = null;

      // One round trip covers every requested file share, whatever the input size.
      fsPolicyResults = storageService.getPolicyManager()
         .getAssociatedPolicyV2(new AssociatedPolicySpec[]{associatedPolicySpec});

      // A null or empty array means no input ref has a policy, and the result is empty rather than
      // null.
      if (ArrayUtils.isEmpty(fsPolicyResults)) {
         log.info("[getAssociationDataForFileShares] No association exists for the provided file share entities");
         return Collections.emptyList();
      }

      //list to hold resultant Associations Object
      List<VersionedObject<EntityAssociationData>> associationDataVoList =
         new ArrayList<>(fileShareSors.size());

      //process the fsPolicyResults and build Association Data Object list
      for (AssociatedPolicyResult fsPolicyResult : fsPolicyResults) {
          //check if the VP had any error
          if(fsPolicyResult.getError() != null) {
              // A per-result VP error skips only that result's uuids, so the output can be shorter
              // than the input.
              Exception error = (Exception) fsPolicyResult.getError().getCause();
              log.error("Fault encountered while retrieving association for the following entities "
                      + "{}. Continuing to process further results...", fsPolicyResult, error);
              continue;
          }

         String policyId = fsPolicyResult.getSpbmPolicyId();
         // Results without a policy id carry unassociated shares and add nothing.
         if (StringUtils.isEmpty(policyId)) {
            log.warn("No association exists for the given file share entities : {}",
                     (Object) fsPolicyResult.getObjectUuids());
            continue;
         }

         // Example: a result with policy P and uuids [a, b] yields two entries, both with profile
         // P and keyed by a and b.
         for (String objUUID : fsPolicyResult.getObjectUuids()) {
            ServerObjectRef fsSor = objUUIDtoSOR.get(objUUID);
            // A null third argument gives a null provider and a fresh record with its
            // default-policy and auto-rg flags set to false.
            VersionedObject<EntityAssociationData> associationDataVo =
               createEntityAssociationDataVo(policyId, fsSor, null);
            log.info("[getAssociationDataForFileShares] ProfileId associated with {} is {}",
                     fsSor, associationDataVo.getValue().getProfileId());
            associationDataVoList.add(associationDataVo);
         }
      }
      return associationDataVoList;
   }

   @Override
   public List<VersionedObject<EntityAssociationData>> getAssociationDataForDisks(
      ServerObjectRef vmServerObjectRef) {
      // Pure delegation; disks are never looked up through the VP here.
      return kvPersistenceManager.getAssociationDataForDisks(vmServerObjectRef);
   }

   @Override
   public Collection<EntityAssociationData> getEntityAssociationData(
         Collection<ServerObjectRef> serverObjectRefs) {
      // The input refs are logged in chunks of 500 so that large requests do not produce one huge
      // line.
      batchLogger.log("Fetching association information for the following entities", serverObjectRefs, ASSOCIATION_LOGGING_BATCH_SIZE);

      try {
         // The refs are split three ways: file shares go to the VP, vsanObjectIds go to container
         // queries, and everything else goes to the KV store. When vsanObjectSupport is off,
         // vsanObjectId refs go to the KV store as well.
         Map<Boolean, List<ServerObjectRef>> sorTypeMap = serverObjectRefs.stream()
            .collect(Collectors.partitioningBy(sor ->
               sor.getObjectType().equals(ServerObjectRef.ObjectType.fileShareId.toString())));
         // partitioningBy always fills both the true and false keys, so these gets return possibly
         // empty lists, never null.
         List<ServerObjectRef> fileShareSors = sorTypeMap.get(true);

         Map<Boolean, List<ServerObjectRef>> otherSorsType =
            sorTypeMap.get(false).stream()
            .collect(Collectors.partitioningBy(sor -> {
               // The flag is read per ref; when it is off, the true partition stays empty and
               // every vsanObjectId ref goes to the delegate.
               return Features.isEnabled("vsanObjectSupport")
                  && sor.getObjectType().equals(ServerObjectRef.ObjectType.vsanObjectId.toString());
            }));

         List<ServerObjectRef> vsanSorsType = otherSorsType.get(true);
         List<ServerObjectRef> sors = otherSorsType.get(false);

         // Copied into an ArrayList so the later addAll calls work whatever collection type the
         // delegate returns.
         Collection<EntityAssociationData> finalAssociationResult =
            new ArrayList<>(kvPersistenceManager.getEntityAssociationData(sors));
         logAssociationData(finalAssociationResult, DB_DATA);

         // Empty fileShareSors makes the helper return without calling the VP; the VersionedObject
         // wrappers are unwrapped to bare values.
         Collection<EntityAssociationData> fileShareAssociations =
            getAssociationDataForFileShares(fileShareSors).stream()
            .map(associationDataVo -> associationDataVo.getValue())
            .collect(Collectors.toList());
         finalAssociationResult.addAll(fileShareAssociations);

         if (Features.isEnabled("vsanObjectSupport")) {
                // The feature is checked again, so this call is skipped entirely when the flag is
                // off.
                Collection<EntityAssociationData> vsanObjectAssociations =
                        getVsanObjectAssociationData(vsanSorsType).stream()
                                .map(x -> x.getValue()).collect(Collectors.toList());
                finalAssociationResult.addAll(vsanObjectAssociations);
         }
         logAssociationData(finalAssociationResult, FINAL_DATA);
         log.info("Returning association information of size : {}",
               finalAssociationResult.size());
         // Entries are ordered as delegate data first, then file shares, then vsan objects; a
         // failure in any source fails the whole lookup.
         return finalAssociationResult;

      } catch (Exception e) {
         String errMsg =
            "Failed to fetch association information for the provided entities.";
         log.error(errMsg, e);
         throw new PersistenceOperationException(errMsg, e);
      }
   }

   @Override
   public List<VersionedObject<EntityAssociationData>> getAssociationData(
         ProfileId profileId, String entityType) {
      log.info("Fetching association information for profile {} and entity type {}",
                profileId, entityType);
      try {
         // The delegate always runs first, whatever entityType is, and its list is copied so more
         // entries can be appended.
         List<VersionedObject<EntityAssociationData>> finalAssociationResult = new ArrayList<>(
               kvPersistenceManager.getAssociationData(profileId, entityType));

         //a null entity type means all entity types
         if (entityType == null || entityType.equals(ServerObjectRef.ObjectType.fileShareId.toString())) {
            // A single-element list gives exactly one executor task, for this profile's uniqueId.
            finalAssociationResult.addAll(fetchFileShareEntityAssociationsConcurrently(
               Arrays.asList(profileId.getUniqueId())));
         }

         if (Features.isEnabled("vsanObjectSupport")) {
            // Again a null entityType selects every type, here gated by the feature flag as well.
            if (entityType == null
                    || entityType.equals(ServerObjectRef.ObjectType.vsanObjectId.toString())) {
                List<VersionedObject<EntityAssociationData>> vsanObjectAssociations =
                        getVsanObjectAssociationData(profileId);
                finalAssociationResult.addAll(vsanObjectAssociations);
            }
         }

         // Unlike the collection lookup, no separate delegate-only trace is written here, only the
         // merged result.
         logAssociationData(finalAssociationResult, FINAL_DATA);
         log.info("Returning association information of size : {}",
               finalAssociationResult.size());
         return finalAssociationResult;

      } catch (Exception e) {
         String errMsg = String.format("Failed to fetch association information for profile %s and entity type %s",
                                        profileId, entityType);
         log.error(errMsg, e);
         throw new PersistenceOperationException(errMsg, e);
      }
   }

   /**
    * Makes one getContainerId call per vsan datastore, so the list holds one id per datastore in
    * the order vcQuery returns them.
    */
   private List<String> fetchVsanContainerIds() {
      return vcQuery
            .getAllVsanDatastores()
            .stream()
            .map((vsanDsId) -> vcQuery.getContainerId(vsanDsId))
            .collect(Collectors.toList());
   }

   /**
    * Fetch and aggregate the file share entity associations concurrently from the VP
    * @param profileIds
    * @return
    * @throws Exception
    */
   private List<VersionedObject<EntityAssociationData>> fetchFileShareEntityAssociationsConcurrently(
      Collection<String> profileIds) throws Exception {

      //fork
      List<Future<AssociatedObjectResult[]>> tasks = new ArrayList<>(profileIds.size());
      // Submits every task before joining any, so the VP calls for all profiles overlap.
      for (String profileId : profileIds) {
         Future<AssociatedObjectResult[]> task = executor
               .submit(new Callable<AssociatedObjectResult[]>() {
                  @Override
                  public AssociatedObjectResult[] call() throws Exception {
                     // The spec only narrows results to the file share type; the null second
                     // argument is passed through unchanged.
                     AssociatedObjectSpec assocObjectSpec = new AssociatedObjectSpec.Builder(
                        ServerObjectRef.ObjectType.fileShareId.toString()).build();
                     AssociatedObjectResult[] assocObjResults =
                        storageService.getPolicyManager().getAssociatedObjectsV2(profileId, null,
                                 new AssociatedObjectSpec[] {assocObjectSpec});
                     log.trace("Associated file shares for policy {} : {}",
                            profileId, assocObjResults);
                     return assocObjResults;
                  }
               });
         tasks.add(task);
      }

      //join the forks
      List<AssociatedObjectResult> aggregatedResult = new ArrayList<>();
      boolean taskFailed = false;
      // Futures are joined in submission order, and the five-minute limit applies to each get
      // separately rather than to the whole join.
      for (Future<AssociatedObjectResult[]> task : tasks) {
         try {
            AssociatedObjectResult[] assocObjectResults = task.get(5, TimeUnit.MINUTES);
            if (ArrayUtils.isNotEmpty(assocObjectResults)) {
               aggregatedResult.addAll(Arrays.asList(assocObjectResults));
            }
         } catch (ExecutionException | InterruptedException | TimeoutException e) {
            // The flag makes the finally block cancel every task with interruption and discard
            // partial results before the exception propagates; cancelling an already finished
            // future has no effect.
            taskFailed = true;
            log.error("Error occurred fetching file share associations from VP", e);
            throw e;

         } finally {
            if (taskFailed) {
               for (Future<AssociatedObjectResult[]> t : tasks) {
                  t.cancel(true);
               }
               aggregatedResult.clear();
            }
         }
      }

      // The VC uuid is read once and stamped into every file share ref rebuilt below.
      String serverUuid = vcQuery.getVcUuid();

      // Results are grouped by policy id and their uuids flattened into refs. For example,
      // {P1:[a,b]}, {P1:[c]} and {P2:[d]} become P1 → [a,b,c] and P2 → [d].
      Map<String, List<ServerObjectRef>> fsMap =
         aggregatedResult.stream()
            //filter out file shares for which the VP had an error
            .filter(fsAssocObjResult -> {
               // Only error-free results pass on; a failed result is logged and skipped without
               // failing the others.
               if(fsAssocObjResult.getError() == null) {
                  return true;
               }
               log.error("Fault encountered while retrieving association from vSAN VP. Continuing to process further results...",
                  fsAssocObjResult);
               return false;
            })
            .collect(Collectors.groupingBy(fsAssocObjResult -> fsAssocObjResult.getSpbmPolicyId()))
            .entrySet()
            .stream()
            .collect(Collectors.toMap(
                  entry -> entry.getKey(),
                  entry -> entry
                     .getValue()
                     .stream()
                     .flatMap(fsAssocObjResult ->
                        Arrays.stream(fsAssocObjResult.getObjectUuids()))
                     .map(objUuid -> new ServerObjectRef(ServerObjectRef.ObjectType.fileShareId.toString(),
                        objUuid, serverUuid))
                     .collect(Collectors.toList())
            ));

      List<VersionedObject<EntityAssociationData>> fsEntityAssociationDataList =
         new ArrayList<>();

      // fsMap is a HashMap, so output order follows its iteration order rather than the profile
      // order.
      for (Map.Entry<String, List<ServerObjectRef>> entry : fsMap.entrySet()) {
         for (ServerObjectRef sor : entry.getValue()) {
            // Each entry is rewrapped as EntityAssociationDataEx with isOnVsan set to true,
            // because the entries come from the VP's file share query.
            fsEntityAssociationDataList.add(
               createEntityAssociationDataEx(
                  createEntityAssociationDataVo(entry.getKey(), sor, null), true));
         }
      }

      return fsEntityAssociationDataList;
   }

   /**
    * Fetch and aggregate the associated objects from the VP concurrently
    *
    * @param profileId
    * @param vSanContainers
    * @return the associated objects and the containers that do not support the query
    * @throws Exception
    */
   private Pair<List<AssociatedObject>, List<String>> fetchAssociatedObjectsConcurrently(
         ProfileId profileId, List<String> vSanContainers) throws Exception {
      // Null or empty input returns two empty lists without touching the executor.
      if (CollectionUtils.isEmpty(vSanContainers)) {
         return Pair.of(Collections.emptyList(), Collections.emptyList());
      }

      // fork
      Map<String, Future<AssociatedObject[]>> tasks =
            new HashMap<>(vSanContainers.size());
      for (String containerId : vSanContainers) {
         Future<AssociatedObject[]> task = executor
               .submit(new Callable<AssociatedObject[]>() {
                  @Override
                  public AssociatedObject[] call() throws Exception {
                     // Each task asks one container for the objects bound to the profile; the null
                     // middle argument is passed through unchanged.
                     AssociatedObject[] associatedObj =
                           storageService.getPolicyManager().getAssociatedObjects(
                                    profileId.getUniqueId(), null, containerId);
                     log.trace("Associated object data for policy {} in container {} : {}",
                                profileId.getUniqueId(), containerId, associatedObj);
                     return associatedObj;
                  }
               });
         tasks.put(containerId, task);
      }

      // join
      List<AssociatedObject> result = new ArrayList<>();
      List<String> notSupportedContainers = new ArrayList<>();
      boolean taskFailed = false;
      for (Map.Entry<String, Future<AssociatedObject[]>> entry : tasks.entrySet()) {
         String containerId = entry.getKey();
         Future<AssociatedObject[]> task = entry.getValue();
         try {
            // A null or empty array from a container adds nothing and is not treated as an error.
            AssociatedObject[] associatedObjects = task.get(5, TimeUnit.MINUTES);
            if (ArrayUtils.isNotEmpty(associatedObjects)) {
               result.addAll(Arrays.asList(associatedObjects));
            }
         } catch (ExecutionException e) {
            // A NotSupported cause only records the container and lets the join go on with the
            // remaining tasks.
            Throwable cause = e.getCause();
            if (NotSupported.class.isAssignableFrom(cause.getClass())) {
               log.debug("vSAN container {} does not support fetching associated objects", containerId);
               notSupportedContainers.add(containerId);
            } else {
               // Any other cause cancels all tasks, clears partial results and rethrows the
               // ExecutionException to the caller.
               taskFailed = true;
               throw e;
            }
         } catch (InterruptedException | TimeoutException e) {
            // An interrupt or a five-minute timeout on one container aborts the whole fan-out the
            // same way.
            taskFailed = true;
            log.error("Error occurred fetching associations from VP", e);
            throw e;
         } finally {
            if (taskFailed) {
               for (Future<AssociatedObject[]> t : tasks.values()) {
                  t.cancel(true);
               }
               result.clear();
            }
         }
      }
      // The left side holds every object found and the right side lists the containers that
      // rejected the query.
      return Pair.of(result, notSupportedContainers);
   }

   @Override
   public List<VersionedObject<EntityAssociationData>> getAllEntityAssociationData() {
      log.info("Fetching all association information...");

      try {
         // The full delegate dump comes first, followed by file shares for every profile key from
         // the provider, with one executor task per key.
         List<VersionedObject<EntityAssociationData>> finalAssociationResult = new ArrayList<>(
               kvPersistenceManager.getAllEntityAssociationData());
         // No vsan object data is added here, even with the feature on, unlike the profile and
         // collection lookups.
         finalAssociationResult.addAll(fetchFileShareEntityAssociationsConcurrently(
            capabilityBasedProfileProvider.findKeys()));

         logAssociationData(finalAssociationResult, FINAL_DATA);
         log.info("Returning association information of size : {}",
               finalAssociationResult.size());
         return finalAssociationResult;

      } catch (Exception e) {
         String errMsg = "Failed to fetch all association information";
         log.error(errMsg, e);
         throw new PersistenceOperationException(errMsg, e);
      }
   }


   private void logAssociationData(Collection<?> associationData,
         String dataType) {
      // The guard skips partitioning and formatting entirely unless trace logging is enabled.
      if (log.isTraceEnabled()) {
         int count = 0;
         // Batch numbers start at 1; 1200 entries log as Batch#1 through Batch#3, with 200 in the
         // last one.
         for (Collection<?> batch : Iterables.partition(associationData, ASSOCIATION_LOGGING_BATCH_SIZE)) {
            log.trace(new StringBuilder()
                     .append(String.format("%s association data : (Batch#%s) = ", dataType, ++count))
                     .append(LoggerUtil.getLoggableFormat(Level.INFO, 0, batch))
                     .toString());
         }
      }
   }

   private EntityAssociationData createEntityAssociationData(String profileId,
         ServerObjectRef sor, EntityAssociationData dbData) {
      // Stored data is kept only when its profile id equals the incoming one; otherwise a fresh
      // record is built for this ref.
      if (dbData != null && dbData.getProfileId().getUniqueId().equals(profileId)) {
         log.trace("For {}, retaining config data from DB", sor.getKey());
         return dbData;
      } else {
         // The two false arguments set the default-policy and auto-rg flags, in the constructor
         // order used by EntityAssociationDataEx.
         return new EntityAssociationData(sor, new ProfileId(profileId), false, false);
      }
   }

   private VersionedObject<EntityAssociationData> createEntityAssociationDataVo(
         String profileId, ServerObjectRef sor,
         VersionedObject<EntityAssociationData> dbVoData) {

      // The key always comes from sor.getKey(); the provider is carried over from stored data when
      // present and is null otherwise.
      if (dbVoData != null) {
         return new VersionedObject<EntityAssociationData>(sor.getKey(),
                  createEntityAssociationData(profileId, sor, dbVoData.getValue()),
                  dbVoData.getProvider());
      } else {
         return new VersionedObject<EntityAssociationData>(sor.getKey(),
                  createEntityAssociationData(profileId, sor, null),
                  null);
      }
   }

   private VersionedObject<EntityAssociationData> createEntityAssociationDataEx(
      VersionedObject<EntityAssociationData> dbVoData, boolean isOnVsan) {
      // Null input, or input with a null value, is returned unchanged instead of being wrapped.
      if (dbVoData == null || dbVoData.getValue() == null) {
         return dbVoData;
      }

      ServerObjectRef sor = dbVoData.getValue().getEntity();

      // The key is taken from the value's own entity, not from the incoming wrapper, while the
      // provider is carried over.
      return new VersionedObject<EntityAssociationData>(sor.getKey(),
         new AssociationPersistenceManagerImpl.EntityAssociationDataEx(
            dbVoData.getValue(), isOnVsan), dbVoData.getProvider());
   }

   /**
    * EntityAssociationData with an added field indicating whether the entity is on vsan or
    * non-vsan.
    */
   public static class EntityAssociationDataEx extends EntityAssociationData {
      private static final long serialVersionUID = 1L;

      /**
       * Set only by the constructor; the data built in this class sets it to true for file shares
       * and false for converted plain records.
       */
      private boolean isOnVsan = false;

      /**
       * Copies entity, profile id, default-policy and auto-rg from the source record, then adds
       * the vsan flag.
       */
      public EntityAssociationDataEx(EntityAssociationData eaData, boolean isOnVsan) {
         super(eaData.getEntity(), eaData.getProfileId(),
                  eaData.isDefaulPolicy(), eaData.isAutoRg());

         this.isOnVsan = isOnVsan;
      }

      public boolean isOnVsan() {
         return isOnVsan;
      }

      /**
       * Prints the same four inherited fields plus isOnVsan, so trace output shows the flag.
       */
      @Override
      public String toString(int depth, Level level) {
         StringHelper helper = new StringHelper(this.getClass(), depth, level);

         helper.add("entity", getEntity());
         helper.add("profileId", getProfileId());
         helper.add("defaultPolicy", isDefaulPolicy());
         helper.add("isAutoRG", isAutoRg());
         helper.add("isOnVsan", this.isOnVsan);
         return helper.toString();
      }

      /**
       * Null or empty input gives an empty list. Existing Ex instances are reused as the same
       * objects and plain records are wrapped with isOnVsan false, so [plain, Ex(true)] becomes
       * [Ex(false), Ex(true)].
       */
      public static List<EntityAssociationDataEx> convert(List<EntityAssociationData> eaDataList) {
         return CollectionUtils.isEmpty(eaDataList) ? Collections.<EntityAssociationDataEx>emptyList() :
            eaDataList.stream()
               .map(ea -> EntityAssociationDataEx.class.isAssignableFrom(ea.getClass()) ?
                  (EntityAssociationDataEx)ea : new EntityAssociationDataEx(ea, false))
               .collect(Collectors.toList());
      }
   }

   @Override
   public List<VersionedObject<EntityAssociationData>> getAllEntityAssociationDataByPagination() {
      // Pure delegation; no VP data is merged into paginated results.
      return kvPersistenceManager.getAllEntityAssociationDataByPagination();
   }

   /**
    * @return storageService
    */
   public StorageService getStorageService() {
      return storageService;
   }

   /**
    * Queries all vSAN containers for the objects associated with the given profile.
    *
    * @param profileId the profile whose associated vSAN objects are fetched.
    * @return the association data of the vSAN objects, empty if none found.
    * @throws Exception
    */
   private List<VersionedObject<EntityAssociationData>> getVsanObjectAssociationData(
         ProfileId profileId) throws Exception {
      // The same list is returned from every early exit, so callers get an empty mutable list
      // rather than null.
      List<VersionedObject<EntityAssociationData>> result = new ArrayList<>();
      // Only a non-null profile with an empty unique id is rejected here.
      if (profileId != null && StringUtils.isEmpty(profileId.uniqueId)) {
         log.debug("ProfileId cannot be empty.");
         return result;
      }

      // No vsan datastores means no containers and no VP calls.
      List<String> containerIds = fetchVsanContainerIds();
      if (CollectionUtils.isEmpty(containerIds)) {
         log.debug("No vSAN containers or datastores found, returning empty list.");
         return result;
      }
      log.info("vSAN container Ids found: {}", containerIds.toString());

      // Containers that report NotSupported (the right side) are ignored here; only the found
      // objects are used.
      Pair<List<AssociatedObject>, List<String>> associatedObjectsPair =
            fetchAssociatedObjectsConcurrently(profileId, containerIds);
      List<AssociatedObject> associatedObjects = associatedObjectsPair.getLeft();
      if (CollectionUtils.isEmpty(associatedObjects)) {
         log.debug("Associated Objects is empty so returning empty list");
         return result;
      }

      for (AssociatedObject object : associatedObjects) {
         // Each object uuid becomes a vsanObjectId ref on this VC, passed through an Entity built
         // with vcQuery and then read back as a ref.
         List<Entity> entities = Arrays.asList(new Entity.Builder(
               new ServerObjectRef(ServerObjectRef.ObjectType.vsanObjectId.toString(),
                     object.getObjectUuid(), vcQuery.getVcUuid()))
               .setVcQuery(vcQuery).build());
         for (Entity entity : entities) {
            ServerObjectRef sor = entity.asServerObjectRef();
            VersionedObject<EntityAssociationData> entityAssociation =
                  createEntityAssociationDataVo(profileId.getUniqueId(), sor, null);
            result.add(entityAssociation);
         }
      }
      return result;
   }

   /**
    * 1. Queries datastore for the local policy (if attached to a volume / file) of a list of HC
    *    entities.
    * 2. Caller must provide a collection of HC ServerObjectRef of type "vsanObjectId"; other
    *    object types are rejected.
    *
    * @param sors list of HC entities / backing objects.
    * @return the association data found, empty if sors is empty.
    * @throws Exception
    */
   private List<VersionedObject<EntityAssociationData>> getVsanObjectAssociationData(
           Collection<ServerObjectRef> sors) throws Exception {
      // Null or empty input returns an empty list before any validation or cache lookup.
      if (CollectionUtils.isEmpty(sors)) {
         log.debug("[getVsanObjectAssociationData] Null or invalid entity passed, returning null.");
         return Collections.emptyList();
      }

      // Every ref must be of type vsanObjectId; a single ref of another type fails the whole call
      // with IllegalArgumentException.
      Collection<ServerObjectRef> vsanOnlySors = sors.stream().filter(
              x -> x.objectType.equals(ServerObjectRef.ObjectType.vsanObjectId.toString())).
              collect(Collectors.toList());

      Preconditions.checkArgument(vsanOnlySors.size() == sors.size(),
                      "Non-VSAN objects passed to getAssociationDataVsan.");

      //Map used to get the respective ServerObjectRef from objectId.
      Map<String, ServerObjectRef> objIdToSOR
         = sors.stream().collect(Collectors.toMap(sor -> sor.key, sor -> sor));

      //If the individual backing files are not found in the cache, then we'll just throw
      //an exception.
      Map<Boolean, List<ServerObjectRef>> knownUnknownSors = sors.stream().collect(
         Collectors.partitioningBy(sor -> backingObjectIdToDsMorefCache.get(sor.key) != null));

      // A ref missing from the cache cannot be mapped to a container, so any such ref rejects the
      // whole call and the message lists the missing refs.
      Preconditions.checkArgument(knownUnknownSors.get(false).isEmpty(),
         "Invalid ServerObjectRef passed OR the VSAN datastore associated" +
            " with this entity is unreachable at this point "
            + knownUnknownSors.get(false).toString());

      //From the sor we get the parent container id by chaining together the cache call and
      //a vcQuery lookup of the containerId, ie: sor->dsMorefCache->containerId
      //Example scenario of the possible Map
      //Input : {"SoR-1", "Container-1"}, {"SoR-2", "Container-1"}, {"SoR-3", "Container-2"}
      //Output : ["Container-1":["SoR-1", "SoR-2"]] ["Container-2":["SoR-3"]]
      Map<String, List<ServerObjectRef>> containerIdToHomedSors = knownUnknownSors.get(true)
         .stream().collect(Collectors.toMap(
            keySor -> vcQuery.getContainerId(
                        backingObjectIdToDsMorefCache.get(keySor.key).getValue()),
            valueSor -> Arrays.asList(valueSor),
            //Resulting HashMap is <String, List<ServerObjectRef>> with the above mentioned example.
            (lList, rList) -> {
                  // A new list is needed because Arrays.asList is fixed-size; putting the right
                  // list first leaves each container's refs in reverse encounter order, for
                  // example [SoR-1] then [SoR-2] merge to [SoR-2, SoR-1].
                  List<ServerObjectRef> mergedList = new ArrayList<>();
                  mergedList.addAll(rList);
                  mergedList.addAll(lList);
                  return mergedList;
            }));

      log.info("Containers and associated ServerObjectRefs : " +
               containerIdToHomedSors.toString());

      return (List<VersionedObject<EntityAssociationData>>)
         parallelStreamExecutor.submit(() -> {
         // The caller thread blocks on get() until every container is processed; an
         // ExecutionException from the pool reaches the caller's catch.
         return containerIdToHomedSors.entrySet().stream().parallel()
            .map((Map.Entry<String, List<ServerObjectRef>> entry) -> {

               // Each map entry yields exactly one getAssociatedPolicy call covering all refs
               // homed in that container.
               String containerId = entry.getKey();

               String[] homedSors =
                  entry.getValue().stream().map(sor -> sor.key)
                     .collect(Collectors.toList())
                     .toArray(new String[entry.getValue().size()]);

               try {
                  AssociatedPolicy[] assocs =
                  storageService.getPolicyManager().
                     getAssociatedPolicy(homedSors, containerId);

                  // A null answer evicts those ids from the cache and drops the container's
                  // entries, so a later call with the same ids fails the cache check.
                  if (assocs == null) {
                     for (String sor : homedSors) {
                        backingObjectIdToDsMorefCache.delete(sor);
                     }
                     log.error("The objects " + Arrays.toString(homedSors) +
                        " in container " + containerId +
                        " are invalid/deleted.");
                     return Optional.empty();
                  }

                  return Optional.of(Arrays.asList(assocs));
               } catch (Exception e) {
                  // Any other failure drops only this container's entries; the remaining
                  // containers still contribute.
                  log.error("Exception fetching associated policies from " +
                     "container : " + containerId, e);
                  return Optional.empty();
               }
         }).filter(e -> e.isPresent()).map(e -> e.get())
            .flatMap(l -> ((List<AssociatedPolicy>)l).stream())
            .map(assocPolicy -> {
               // The object uuid from the VP is looked up in objIdToSOR to recover the original
               // input ref.
               ServerObjectRef sor =
                  objIdToSOR.get(assocPolicy.getObjectUuid());
               return createEntityAssociationDataVo(assocPolicy.getSpbmPolicyId(), sor, null);
            }).collect(Collectors.toList());
         }).get();
   }

}

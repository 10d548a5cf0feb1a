/*
 * Checks storage policy compliance of virtual machines and virtual disks and keeps the results in
 * one rollup record per VM in the persistence store. A check first reads the stored results, then
 * asks the first registered compliance provider, in batches, to recompute the entities that need
 * it. Each fresh result is merged into its VM's rollup record under a static striped lock keyed by
 * the VM reference's hash. Profile association, dissociation, unknown marking and out-of-date
 * marking edit the same records, and paginated scans of all records answer status queries.
 * Datastore tag changes and compliance alarms are passed to the datastore entities compliance
 * computer with this object as the callback.
 */
package com.vmware.pbm.compliance.impl;

import com.google.common.base.Preconditions;
import com.vmware.pbm.compliance.ComplianceProviderRegistryService;
import com.vmware.pbm.compliance.ComplianceService;
import com.vmware.pbm.compliance.DatastoreEntitiesComplianceComputer;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.AssociationService;
import com.vmware.pbm.qs.PBMQsClient;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.pbm.qs.listener.DatastoreTagChangeListener;
import com.vmware.pbm.util.ComplianceResultFactory;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.Properties;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProvider;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProviderInfo;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.fault.ProfileStorageFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.sms.provider.vasa.alarm.ComplianceAlarmListener;
import com.vmware.vim.storage.common.kv.PaginatedResult;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.util.BatchArray;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.SharedLock;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComplianceManagerImpl implements ComplianceManager,
   ComplianceService, DatastoreTagChangeListener, Observer {

   /**
    * Reference that identifies this manager as a managed object; built once by initMoref and
    * returned by _getRef.
    */
   private ManagedObjectReference _moRef;

   /**
    * Separator inside virtualDiskId keys, which take the form vmKey:diskKey; the VM key is split
    * off at the first colon and the disk key is appended after it.
    */
   private static final String COLON = ":";

   /**
    * Queried on every forced check for providers that handle ServerObjectRef entities and
    * capability based profiles; only the first entry returned is used.
    */
   private final ComplianceProviderRegistryService _registry;

   private AssociationService _associationService;

   /**
    * Receives datastore ids from tag changes, alarms and restarts, together with this manager as
    * the callback; it is set through its setter after construction.
    */
   private DatastoreEntitiesComplianceComputer _datastoreEntitiesComplianceComputer;

   /**
    * Stores the rollup records that every read and write in this class goes through.
    */
   private PersistenceManager _persistenceManager;

   /**
    * 2 << 9 is 1024, the stripe count used when the property is not set.
    */
   private static final int DEFAULT_ROLLUP_NUM_OF_STRIPED_LOCKS = 2 << 9;
   private static final int ROLLUP_NUM_OF_STRIPED_LOCKS =
      Properties.getInstance().getIntProperty("pbm.rollupComplianceNumOfStripedLocks",
         DEFAULT_ROLLUP_NUM_OF_STRIPED_LOCKS);
   /**
    * Static, so every instance shares it; each rollup writer calls lock and unlock with the same
    * VM reference hash in try/finally, so read-modify-write cycles on one VM's record cannot
    * interleave.
    */
   private static final SharedLock _rollupLock =
      new SharedLock(ROLLUP_NUM_OF_STRIPED_LOCKS);

   /**
    * Default size of each slice that fetchComplianceResult reads from the persistence store.
    */
   private static final int DEFAULT_FETCH_COMPLIANCE_BATCH_SIZE = 100;
   /**
    * The configured slice size is also the divisor in fetchComplianceResult's loop count, so a
    * value of zero would fail with a division by zero.
    */
   private static final int FETCH_COMPLIANCE_BATCH_SIZE = Properties.getInstance().
   getIntProperty("pbm.fetchComplianceCheckBatchSize",
      DEFAULT_FETCH_COMPLIANCE_BATCH_SIZE);
   /**
    * Default number of entities sent to the provider in one checkCompliance call.
    */
   private static final int DEFAULT_COMPLIANCE_CHECK_BATCH_SIZE = 50;
   /**
    * The value is parsed with Integer.parseInt, so a non-numeric property makes class
    * initialisation throw NumberFormatException.
    */
   public static final int COMPLIANCE_CHECK_BATCH_SIZE = Integer.parseInt(
      Properties.getInstance().getProperty("pbm.complianceCheckBatchSize",
         "" + DEFAULT_COMPLIANCE_CHECK_BATCH_SIZE));

   /**
    * Used only when the RISE feature is off, to query disks and datastore ids from the query
    * service.
    */
   private PBMQsClient _qsClient;
   /**
    * Used only when the RISE feature is on; it stays null until setVcQuery runs.
    */
   private VcQuery _vcQuery;

   private static final Logger _log = LoggerFactory.getLogger(ComplianceManagerImpl.class);

   /**
    * Entity types accepted by checkCompliance and fetchComplianceResult; other types are dropped
    * before any lookup.
    */
   private static final Set<String> validTypesForComplianceCheck = new HashSet<String>();
   /**
    * Only VM refs are accepted for rollup calls; disk refs passed to them are dropped silently.
    */
   private static final Set<String> validTypesForRollupComplianceCheck = new HashSet<String>();

   static {
      validTypesForComplianceCheck.add(ObjectType.virtualMachine.
         toString());
      validTypesForComplianceCheck.add(ObjectType.virtualDiskId.
         toString());

      validTypesForRollupComplianceCheck.add(
         ObjectType.virtualMachine.toString());
   }

   /**
    * The association service, the VC query and the datastore computer arrive through setters, so
    * those paths need their setters called first. Registering as an observer makes every alarm
    * notification call update().
    */
   public ComplianceManagerImpl(ComplianceProviderRegistryService registry,
                                PersistenceManager persistenceManager) {
      _registry = registry;
      _persistenceManager = persistenceManager;
      initMoref();
      setPBMQsClient();

      // From here on, alarm notifications reach update() and then processComplianceAlarm.
      ComplianceAlarmListener.getInstance().addObserver(this);
   }

   /**
    * The type name is the WSDL name of the ComplianceManager type from the VMODL type map, and the
    * value is a fixed string, so every instance yields the same reference.
    */
   public void initMoref() {
      _moRef = new ManagedObjectReference();
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap()
         .getVmodlType(ComplianceManager.class).getWsdlName());
      _moRef.setValue("complianceManager");
   }

   /**
    * A fresh query service client replaces any earlier one; the constructor calls this.
    */
   public void setPBMQsClient() {
      _qsClient = new PBMQsClient();
   }

   public void setVcQuery(VcQuery vcQuery) {
      _vcQuery = vcQuery;
   }

   public void setAssociationService(AssociationService association) {
      _associationService = association;
   }

   public void setDatastoreEntitiesComplianceComputer(
      DatastoreEntitiesComplianceComputer datastoreEntitiesComplianceComputer) {
      _datastoreEntitiesComplianceComputer = datastoreEntitiesComplianceComputer;
   }

   /**
    * Cached results flagged mismatch are returned as stored, while entities with a non-mismatch
    * cached result or with none are sent to the provider again. Example: A is cached with
    * mismatch, B is cached without, C has no entry, so B and C are recomputed and the answer holds
    * A's cached result plus the computed results for B and C.
    */
   @Override
   public void checkCompliance(final ServerObjectRef[] entities,
                               final ProfileId profile,
                               final Future<ComplianceResult[]> future) {

      try {
         // A null or empty array is rejected here and reported through the future with the
         // InvalidArgument class.
         PBMUtils.checkNullOrEmptyArgument(entities, "entities");
      } catch (InvalidArgument e) {
         _log.error("[checkCompliance] invalid entity: ", e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
         return;
      }

      _log.debug("[checkCompliance] for entity : {}", PBMUtils.logServerObjectRef(entities));
      if (profile != null) {
         _log.debug("[checkCompliance] Profile : {}", profile.getUniqueId());
      }
      List<String> entitiesToLock = new ArrayList<>();

      long startTime = System.currentTimeMillis();
      try {
         // Entities with an empty type or key, or with a type other than VM or disk, are dropped;
         // duplicate keys collapse to one entry. If nothing is left, an InvalidArgument is thrown
         // and reaches the future through the catches below.
         ServerObjectRef[] validEntities = removeInvalidObjectsAndDuplicates(entities,
                                                                             validTypesForComplianceCheck);
         for (ServerObjectRef entity : validEntities) {
            entitiesToLock.add(entity.getKey());
         }

         List<ServerObjectRef> inSyncEntities = new ArrayList<>();

         // fetching compliance results
         Future<ComplianceResult[]> f = new BlockingFuture<>();
         // fetchComplianceResult completes the future before it returns, so get() does not wait; a
         // fault set on f makes get() throw ExecutionException, which the generic catch turns into
         // a PBMFault.
         fetchComplianceResult(validEntities, profile, f);
         ComplianceResult fetchedResults[] = f.get();

         // converting into TreeMap( Sorted according to key) for faster processing
         Map<ServerObjectRef, ComplianceResult> fetchedResultMap =
            new TreeMap<ServerObjectRef, ComplianceResult>(
               new PBMUtils.ServerObjectRefComparator());
         // The TreeMap is ordered by PBMUtils.ServerObjectRefComparator, so later lookups match
         // refs the comparator treats as equal, not only the same instance.
         for (ComplianceResult fetchedResult : fetchedResults) {

            fetchedResultMap.put(fetchedResult.entity, fetchedResult);
            // Only results not flagged mismatch join the recompute list; flagged ones are kept as
            // they are stored.
            if (fetchedResult != null && !fetchedResult.mismatch) {

               inSyncEntities.add(fetchedResult.entity);
            }
         }

         // addressing the case when an entity has no fetched result
         for (ServerObjectRef entity: validEntities) {

            // An entity with no stored result also goes to the provider.
            if (!fetchedResultMap.containsKey(entity)) {
               inSyncEntities.add(entity);
            }
         }

         // addressing the case when all entities are in sync

         if (inSyncEntities.size() == validEntities.length) {

            if (_log.isDebugEnabled()) {
               _log.debug("[checkCompliance] Forcing compliance check on all entities");
            }
            forceComplianceCheck(validEntities, profile, future);
         } else {

            // addressing the case when not all entities are in sync

            Future<ComplianceResult[]> computedFuture = new BlockingFuture<>();

            if (_log.isDebugEnabled()) {
               _log.debug("[checkCompliance] Forcing compliance check on {} entities",
                          inSyncEntities.size());
            }
            // Only the recompute subset goes to the provider; the cached mismatch results fill in
            // the rest below.
            forceComplianceCheck(inSyncEntities.toArray(new ServerObjectRef[] {}),
                                 profile, computedFuture);
            ComplianceResult[] computedResults = computedFuture.get();

            // converting into TreeMap( Sorted according to key)
            // for faster processing
            Map<ServerObjectRef, ComplianceResult> computedMap =
               new TreeMap<ServerObjectRef, ComplianceResult>(
                  new PBMUtils.ServerObjectRefComparator());

            for (ComplianceResult computedResult : computedResults) {

               computedMap.put(computedResult.entity, computedResult);
            }

            List<ComplianceResult> result =
               new ArrayList<ComplianceResult>(validEntities.length);
            // The answer follows validEntities order and prefers a computed result over a cached
            // one. An entity with neither is only logged, so the array can be shorter than the
            // input.
            for (ServerObjectRef entity : validEntities) {

               ComplianceResult computedResult = computedMap.get(entity);
               if (computedResult != null) {
                  result.add(computedResult);
               } else {
                  ComplianceResult fetchedResult = fetchedResultMap.get(entity);
                  if (fetchedResult == null) {
                     _log.debug("[checkCompliance] Entity:'{}' has neither " +
                                "computedResult nor fetchedResult", entity);
                  } else {
                     result.add(fetchedResult);
                  }
               }
            }
            future.set(result.toArray(new ComplianceResult[] {}));
         }
      } catch (RuntimeFault e) {
         _log.error("[checkCompliance] Runtime exception while computing compliance. Exception: ",
                    e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
         return;
      } catch (Exception e) {
         _log.error("[checkCompliance] Error while computing compliance. Exception: ",
                    e);
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
         return;
      } finally {
         // Runs on every exit path, including the early returns in the catch blocks, so the
         // elapsed time is always logged.
         long totalTime = System.currentTimeMillis() - startTime;
         _log.info("Total time(in ms) taken to execute checkCompliance: {}",
                   totalTime);
      }
   }

   /*
    * Given a set of entities and profile, return a collection of compliance results
    * by checking compliance against the first registered compliance provider.
    */

   private void forceComplianceCheck(ServerObjectRef[] entities,
                                     ProfileId profile,
                                     Future<ComplianceResult[]> future) {
      // Results from all batches collect here in provider order before they are saved and
      // returned.
      List<ComplianceResult> allResults = new ArrayList<ComplianceResult>();

      // With nothing to check the registry is not queried and nothing is saved; the future gets an
      // empty array.
      if (entities == null || entities.length == 0) {
         _log.trace("[forceComplianceCheck] No entities to check compliance");
         future.set(allResults.toArray(new ComplianceResult[] {}));
      } else {
         // The type strings select providers for ServerObjectRef entities and capability based
         // profiles.
         List<ComplianceProviderInfo> infos =
                  _registry.fetchComplianceProviderInfo("ServerObjectRef",
                                                        "CapabilityBased");
         // get the first compliance provider
         if (infos.size() > 0) {
            // When the registry returns no provider, this block is skipped and the method goes on
            // to save an empty list and return an empty array.
            ComplianceProviderInfo info = infos.get(0);
            ComplianceProvider cp;
            try {
               // The provider is resolved as a managed object from its location URI and provider
               // reference for every call, not cached on this object.
               cp =
                        PBMUtils.retrieveManagedObject(new URI(
                                 info.getLocation()), ComplianceProvider.class,
                                 info.getProvider());
               _log.trace("[forceComplianceCheck] compliance provider is : {}",
                          cp);

               // batch compliance check calls
               final BatchArray<ServerObjectRef> batchArray =
                        new BatchArray<ServerObjectRef>(entities,
                                 COMPLIANCE_CHECK_BATCH_SIZE);
               // Batches are sent one after another, and each one is waited for before the next is
               // requested.
               while (batchArray.hasNextBatch()) {
                  ServerObjectRef[] batch = batchArray.getNextBatch();
                  _log.debug("Invoking checkCompliance for batch: {}", Arrays.toString(batch));
                  Future<ComplianceResult[]> f = new BlockingFuture<ComplianceResult[]>();
                  // The same profile, possibly null, is passed with every batch.
                  cp.checkCompliance(batch, profile, f);
                  ComplianceResult[] results = f.get();
                  for (ComplianceResult result : results) {
                     allResults.add(result);
                  }
                  _log.debug("Invoked checkCompliance");
               }
            } catch (ExecutionException e) {
               _log.error("[forceComplianceCheck] Internal error", e);
               future.setException((Exception) e.getCause());
               return;
            } catch (Exception e) {
               _log.error("[forceComplianceCheck] Internal error", e);

               PBMFault fault = new PBMFault();
               fault.setMessage("Internal error: " + e.getMessage());
               ExceptionUtil.setFutureException(e, future, PBMFault.class);
               return;
            }
         }
         // save the compliance results to persistence store
         _log.trace("[forceComplianceCheck] Saving compliance results in persistence store");
         // Saving finishes before the future is completed, so a caller that returns from get()
         // finds the rollup records already updated.
         saveComplianceResults(allResults);
         _log.trace("[forceComplianceCheck] return compliance results size: {}",
                    allResults.size());
         future.set(allResults.toArray(new ComplianceResult[] {}));
      }

   }

   /**
    * Each result goes through updateModifiedCompliance, which can only replace an entry already
    * stored in an existing rollup; it neither appends entries nor creates records.
    */
   private void saveComplianceResults(List<ComplianceResult> results) {
      for (ComplianceResult result : results) {
         updateModifiedCompliance(result);
      }
   }

   /**
    * Inserts only rollups that have no stored record or a record with a null value; existing
    * records are left untouched, never updated.
    */
   public void saveRollupComplianceResults(List<RollupComplianceResult> results) {
      for (RollupComplianceResult result : results) {
         VersionedObject<RollupComplianceResult> resultFromDb =
                  _persistenceManager.getRollupComplianceResult(result.getEntity());
         if (resultFromDb == null || resultFromDb.getValue() == null) {
            _persistenceManager.insert(result);
         } else {
            _log.debug("RollupComplianceResult for {} already exists", result.getEntity().getKey());
         }
      }
   }

   /**
    * Reads stored results only and never calls a provider. Entities with no stored entry are
    * missing from the answer rather than reported as empty.
    */
   public void fetchComplianceResult(final ServerObjectRef[] entities,
                                     final ProfileId profile,
                                     final Future<ComplianceResult[]> future) {

      try {
         PBMUtils.checkNullOrEmptyArgument(entities, "entity");
      } catch (InvalidArgument e) {
         _log.error("[fetchComplianceResult] invalid entity: ", e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
         return;
      }

      if (_log.isDebugEnabled()) {
         _log.debug("[fetchComplianceResult] for entity : {}", PBMUtils.logServerObjectRef(entities));
      }

      try {
         ServerObjectRef[] validEntities =
            removeInvalidObjectsAndDuplicates(entities, validTypesForComplianceCheck);
         if(validEntities.length == 0) {
            _log.debug("[fetchComplianceResult] compliance input entity empty ");
            future.set(new ComplianceResult[] {});
            return;
         }

         SimpleTimeCounter counter =
            new SimpleTimeCounter("ComplianceManagerImpl : fetchComplianceResults");

         ArrayList<ComplianceResult> results = new ArrayList<ComplianceResult>();
         List<ServerObjectRef> entityList = Arrays.asList(validEntities);

         // Runs size / batch + 1 times. Example with a batch of 100: 250 entities read [0,100),
         // [100,200) and [200,250); exactly 200 entities give a third, empty slice [200,200),
         // which queryComplianceResult answers with an empty list.
         for (int j = 0; j < entityList.size() / FETCH_COMPLIANCE_BATCH_SIZE + 1; j++) {

            int count = j + 1;
            int fromIndex = Math.max((count - 1) * FETCH_COMPLIANCE_BATCH_SIZE, 0);
            int toIndex = Math.min(count * FETCH_COMPLIANCE_BATCH_SIZE, entityList.size());

            results.addAll(queryComplianceResult(entityList.subList(fromIndex, toIndex)));
         }
         // The timer covers all slices together, while queryComplianceResult times each slice on
         // its own.
         counter.stop();

         // An empty collection still completes the future with an empty array, never with null.
         if (results != null && results.size() > 0) {

            _log.debug("[fetchComplianceResult] return compliance results size: {}", results.size());
            future.set(results.toArray(new ComplianceResult[] {}));
         } else {

            _log.debug("[fetchComplianceResult] compliance results empty ");
            future.set(new ComplianceResult[] {});
         }
      } catch (RuntimeFault e) {
         _log.error("[fetchComplianceResult] runtime exception occured: ", e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
      } catch (Exception e) {
         _log.error("[fetchComplianceResult] exception occured while fetchComplianceResult " +
                    "from inventory service: ", e);
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
      }
   }

   /**
    * Makes one persistence call per slice. The returned map is keyed by entity key, and each
    * entity's own result is then picked out of the rollup found under that key.
    */
   private List<ComplianceResult> queryComplianceResult(List<ServerObjectRef> validEntities)
      throws PBMFault {

      List<ComplianceResult> result = new ArrayList<ComplianceResult>();

      // An empty slice, such as the trailing one when the size is an exact multiple of the batch
      // size, skips the store.
      if (validEntities == null || validEntities.size() == 0) {
         return result;
      }

      SimpleTimeCounter counter =
         new SimpleTimeCounter("ComplianceManagerImpl : fetchComplianceResults from persistence store");
      // fetch the compliance from the persistence store
      if (_log.isDebugEnabled()) {
         StringBuilder sb = new StringBuilder();
         for (ServerObjectRef entity : validEntities) {
            sb.append(entity.getKey());
            sb.append(",");
         }
         _log.debug("[queryComplianceResult] fetch compliance from persistence store {}",
                    sb.toString());
      }
      try {
         Map<String, VersionedObject<RollupComplianceResult>> rollupComplianceResultObjects =
            _persistenceManager.getRollupComplianceResults(validEntities);
         for (ServerObjectRef entity: validEntities) {
            // An entity with no entry under its key contributes nothing to the list.
            if (rollupComplianceResultObjects.get(entity.getKey()) != null) {
               ComplianceResult complianceResult =
                  getComplianceResult(entity,
                     rollupComplianceResultObjects.get(entity.getKey()));
               if (complianceResult != null) {
                  result.add(complianceResult);
               }
            }
         }
      } catch (Exception e) {
         _log.error("[queryComplianceResult] exception occured while querying compliance " +
                    "results from persistence store", e);
         PBMFault fault = new PBMFault();
         fault.setFaultCause(e);
         throw fault;
      } finally {
         counter.stop();
      }
      return result;
   }

   /**
    * Returns null when the rollup holds no result array or none of its entries matches the entity
    * under PBMUtils.areServerObjectRefsEqual. The overload below takes the same two roles in
    * reverse order and also logs a miss.
    */
   private ComplianceResult getComplianceResult(ServerObjectRef entity,
                                                VersionedObject<RollupComplianceResult> rollupComplianceResultObject) {

      RollupComplianceResult rollup = rollupComplianceResultObject.getValue();
      ComplianceResult[] complianceResults = rollup.getResult();
      if (complianceResults == null) {
         return null;
      }

      for (ComplianceResult complianceResult : complianceResults) {
         if (PBMUtils.areServerObjectRefsEqual(entity, complianceResult.getEntity())) {
            return complianceResult;
         }
      }
      return null;
   }

   /**
    * Accepts only VM refs. Each VM is expanded into itself plus its current disks, all are checked
    * in one checkCompliance call, and one rollup result per VM is built from the answers. The
    * individual results are saved by the forced check; the rollups built here are returned but not
    * stored here.
    */
   public void checkRollupCompliance(final ServerObjectRef[] entities,
                                     final Future<RollupComplianceResult[]> future) {

      try {
         PBMUtils.checkNullOrEmptyArgument(entities, "entities");
      } catch (InvalidArgument e) {
         _log.error("[checkRollupCompliance] invalid entity :", e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
         return;
      }

      if (_log.isDebugEnabled()) {
         _log.debug("[checkRollupCompliance] for entity : {}", PBMUtils.logServerObjectRef(entities));
      }

      // Disk refs in the input are dropped here, because only the VM type is allowed for rollup
      // checks.
      ServerObjectRef[] validEntities = removeInvalidObjectsAndDuplicates(
         entities, validTypesForRollupComplianceCheck);
      List<RollupComplianceResult> rollupCompliance = new ArrayList<RollupComplianceResult>();

      try {
         // skip compliance check if there are null objects or empty
         if (validEntities != null && validEntities.length > 0) {

            if (_log.isDebugEnabled()) {
               StringBuilder sb = new StringBuilder();
               for (ServerObjectRef e : validEntities) {
                  sb.append(PBMUtils.serializePbmObject(e));
               }
               _log.debug("[checkRollupCompliance] processing compliance for {}", sb.toString());
            }

            // get all disk objects
            Map<ServerObjectRef, List<ServerObjectRef>> vmDiskMap =
               getAllVirtualMachineDisks(validEntities);

            Set<ServerObjectRef> vmSet = vmDiskMap.keySet();
            if (vmSet != null && vmSet.size() > 0) {
               // The subject list holds each VM followed by its disks, so one check covers a VM
               // and all of its disks.
               List<ServerObjectRef> complianceSubject = new ArrayList<ServerObjectRef>();
               for (ServerObjectRef vm : vmSet) {
                  complianceSubject.add(vm);
                  complianceSubject.addAll(vmDiskMap.get(vm));
               }

               Future<ComplianceResult[]> f = new BlockingFuture<ComplianceResult[]>();
               // get vm and disk compliance results
               checkCompliance(complianceSubject.toArray(new ServerObjectRef[] {}), null, f);
               ComplianceResult[] complianceResult = f.get();

               // return if compliance result is null or empty
               if (complianceResult != null && complianceResult.length > 0) {
                  for (ServerObjectRef vm : vmSet) {
                     List<ServerObjectRef> disk = vmDiskMap.get(vm);
                     RollupComplianceResult rc =
                        createRollupComplianceResult(vm, disk, complianceResult);
                     rollupCompliance.add(rc);
                  }
               }
            } else {
               _log.error("[checkRollupCompliance] vm set is NULL or empty");
            }
         } else {
            _log.debug("[checkRollupCompliance] entity list is null or empty");
         }
      } catch (RuntimeException e) {
         _log.error("[checkRollupCompliance] Runtime exception occured: ", e);
         ExceptionUtil.setFutureException(e, future, RuntimeFault.class);
         return;
      } catch (Exception e) {
         _log.error("[checkRollupCompliance] Internal error: ", e);
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
         return;
      }
      _log.debug("[checkRollupCompliance] return compliance results size: {}",
                 rollupCompliance.size());
      future.set(rollupCompliance.toArray(new RollupComplianceResult[] {}));
   }

   /**
    * Each VM key becomes a VirtualMachine managed object reference, and the RISE feature decides
    * whether disks come from the VC query or from the query service. Example: VM key k with disk
    * keys d1 and d2 yields disk refs k:d1 and k:d2, each with the VM's server UUID.
    */
   private Map<ServerObjectRef, List<ServerObjectRef>> getAllVirtualMachineDisks(
      final ServerObjectRef[] refs) throws PBMFault {

      Map<ServerObjectRef, List<ServerObjectRef>> vmDiskMap =
         new HashMap<ServerObjectRef, List<ServerObjectRef>>();
      // query for virtual machine disks
      // input will have only vm or disk
      try {

         List<ManagedObjectReference> morList = new ArrayList<ManagedObjectReference>();
         for (ServerObjectRef s : refs) {
            ManagedObjectReference vm =
               new ManagedObjectReference(VcInventoryUtil.Type.VirtualMachine.toString(),
                  s.getKey());
            morList.add(vm);
         }

         Map<String, List<String>> allDisksMap = null;
         // Both branches return a map from VM key to that VM's disk keys, and a VM may be absent
         // from it.
         if (Features.isEnabled("RISE")) {
            allDisksMap = _vcQuery.getDiskKeysForVms(morList);
         } else {
            allDisksMap = PBMUtils.queryCurrentVDisks(morList, _qsClient);
         }

         for (ServerObjectRef sor : refs) {
            List<ServerObjectRef> diskObjectList = new ArrayList<ServerObjectRef>();
            List<String> diskList = allDisksMap.get(sor.getKey());

            if (diskList != null) {
               for (String key : diskList) {
                  ServerObjectRef diskObject = new ServerObjectRef();
                  // prepare disk key
                  diskObject.setKey(sor.getKey() + COLON + key);
                  diskObject.setObjectType(ObjectType.virtualDiskId.toString());
                  diskObject.setServerUuid(sor.getServerUuid());
                  diskObjectList.add(diskObject);
               }
            } else {
               _log.debug("[getAllVirtualMachineDisks] vm {} don't have any disks",
                          sor.getKey());
            }
            vmDiskMap.put(sor, diskObjectList);
         }
      } catch (Exception e) {
         PBMFault fault = new PBMFault();
         _log.error("[getAllVirtualMachineDisks] query exception occured: ", e);
         fault.setMessage("Internal error occured " + e.getMessage());
         throw fault;
      }
      return vmDiskMap;
   }

   /**
    * Collects the VM's result first and then its disks' results in list order; any entity with no
    * result is logged and left out. The factory builds the rollup from whatever was found, so a
    * rollup can hold fewer entries than the VM has disks.
    */
   private RollupComplianceResult createRollupComplianceResult(
      final ServerObjectRef vm, final List<ServerObjectRef> disks,
      final ComplianceResult[] result) {

      List<ComplianceResult> list = new ArrayList<ComplianceResult>();

      // check for vm compliance
      ComplianceResult vmcompliance = getComplianceResult(result, vm);
      if (vmcompliance != null) {
         list.add(vmcompliance);
      }

      // check for disk compliance
      if (disks != null) {
         for (ServerObjectRef disk : disks) {
            ComplianceResult diskCompliance = getComplianceResult(result, disk);
            if (diskCompliance != null) {
               list.add(diskCompliance);
            } else {
               _log.error("[createRollupComplianceResult] disk compliance not found for {}",
                          disk.getKey());
            }
         }
      } else {
         _log.error("[createRollupComplianceResult] disk entity is NULL");
      }
      RollupComplianceResult rollupResult =
         ComplianceResultFactory.createRollupComplianceResult(list.toArray(new ComplianceResult[] {}),
                                                  vm);
      return rollupResult;
   }

   /**
    * Linear scan, so building rollups for V VMs costs a scan of the whole result array per VM and
    * per disk. Returns null and logs an error on a miss.
    */
   private ComplianceResult getComplianceResult(ComplianceResult[] result,
                                                ServerObjectRef entity) {
      for (ComplianceResult c : result) {
         if (PBMUtils.areServerObjectRefsEqual(c.getEntity(), entity)) {
            return c;
         }
      }
      _log.error("[getComplianceResult] compliance result not found for {}",
                 PBMUtils.serializePbmObject(entity));
      return null;
   }

   /**
    * Returns stored rollups only, without computing anything. The output order follows the
    * returned map's values, not the input order, and entities with no stored record are left out.
    */
   @Override
   public void fetchRollupComplianceResult(ServerObjectRef[] entities,
                                           Future<RollupComplianceResult[]> future) {

      try {
         if (_log.isDebugEnabled()) {
            _log.debug("[fetchRollupComplianceResult] is invoked for entities: {}",
                       Arrays.asList(entities).toString());
         }
         // The null-or-empty check runs before filtering; filtering can still throw
         // InvalidArgument when no VM ref is left, and that is reported through the future.
         PBMUtils.checkNullOrEmptyArgument(entities, "entity");

         ServerObjectRef[] validEntities = removeInvalidObjectsAndDuplicates(
            entities, validTypesForRollupComplianceCheck);

         Map<String, VersionedObject<RollupComplianceResult>> rollupMap =
            _persistenceManager.getRollupComplianceResults(Arrays.asList(validEntities));

         List<RollupComplianceResult> resultList =
            new ArrayList<RollupComplianceResult>(rollupMap.size());

         // Null versioned objects in the map are skipped; a present object whose value is null
         // would add a null element.
         for (VersionedObject<RollupComplianceResult> result : rollupMap.values()) {

            if (result != null) {
               resultList.add(result.getValue());
            }
         }

         _log.debug("[fetchRollupComplianceResult] return compliance results size: {}",
            resultList.size());
         future.set(resultList.toArray(new RollupComplianceResult[resultList.size()]));
      } catch (RuntimeFault e) {
         _log.error("Runtime exception in fetchRollupComplianceResult: ", e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
      } catch (Exception e) {
         _log.error("[fetchRollupComplianceResult] Internal error", e);
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
      }
   }

   /**
    * Returns the reference built by initMoref.
    */
   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   @Override
   public void queryAtomFeedQsProviderIds(Future<String[]> future) {
      // do not need to implement this method
      throw new UnsupportedOperationException();
   }

   /**
    * The profile must be non-null, since both the debug logs and the failure warning read its
    * unique id. The entity is split into its VM reference and disk key, and the merge happens in
    * updateRollupOnAssociateInt.
    */
   @Override
   public void updateRollupOnAssociate(ServerObjectRef entity, ProfileId profile) {
      if(_log.isDebugEnabled()) {
         _log.debug("BEGIN updateRollupOnAssociate : entity {}, profile {}",
                    PBMUtils.logServerObjectRef(entity), profile.getUniqueId());
      }

      ManagedObjectReference vm = new ManagedObjectReference();
      // vm is an out parameter filled from the entity; the returned disk key is null for a VM
      // entity.
      String disk = getVirtualMachineDisk(entity, vm);
      updateRollupOnAssociateInt(profile, vm, disk);

      if(_log.isDebugEnabled()) {
         _log.debug("DONE updateRollupOnAssociate : entity {}, profile {}",
                    PBMUtils.logServerObjectRef(entity), profile.getUniqueId());
      }
   }

   /**
    * Its only caller is clearComplianceStatus, which already holds the stripe lock for vm.
    */
   private void updateRollupOnDissociate(ManagedObjectReference vm,
                                         List<ServerObjectRef> deletedVmEntities) {
      if(_log.isDebugEnabled()) {
         _log.debug("updateRollupOnDissociate : deleted entities {}",
                    PBMUtils.logServerObjectRef(deletedVmEntities.toArray(new ServerObjectRef[0])));
      }

      updateRollupOnDissociateInt(vm, deletedVmEntities);

      if(_log.isDebugEnabled()) {
         _log.debug("DONE updateRollupOnDissociate : entity {}",
                    PBMUtils.logServerObjectRef(deletedVmEntities.toArray(new ServerObjectRef[0])));
      }
   }

   /**
    * Entities are grouped by VM so that each VM's rollup is locked and rewritten once. Example:
    * keys a, a:d1 and b:d2 give bucket a with two entities and bucket b with one.
    */
   @Override
   public void clearComplianceStatus(List<ServerObjectRef> entities,
                                     ProfileId profile) {

      // Null or empty input only logs a warning; nothing is cleared.
      if (entities == null || entities.size() == 0) {
         _log.warn("Cannot clearComplianceStatus of a NULL or empty entities");
         return;
      }

      _log.debug("BEGIN clearComplianceStatus: entities = {}  Profile = {}",
                 entities, profile);
      try {
         // put all entities in different buckets based on vmMoref, i.e. a vm
         // and its disks will belong to the same bucket
         Map<String, List<ServerObjectRef>> vmEntityMap =
            new HashMap<String, List<ServerObjectRef>>();
         for (ServerObjectRef entity : entities) {
            String vmMoref = null;
            if (ObjectType.virtualDiskId.toString().equals(
               entity.getObjectType())) {
               // The VM key is the part before the first colon; a disk key without a colon keeps
               // the whole key.
               vmMoref = entity.getKey().split(COLON)[0];
            } else {
               vmMoref = entity.getKey();
            }

            List<ServerObjectRef> vmEntities = vmEntityMap.get(vmMoref);
            if (vmEntities == null) {
               vmEntities = new ArrayList<ServerObjectRef>();
               vmEntityMap.put(vmMoref, vmEntities);
            }

            vmEntities.add(entity);
         }

         for (Map.Entry<String, List<ServerObjectRef>> entry : vmEntityMap
            .entrySet()) {
            ManagedObjectReference vm = new ManagedObjectReference();
            // The first entity in a bucket is enough to derive the VM, because every entity in the
            // bucket shares that VM key.
            getVirtualMachineDisk(entry.getValue().get(0), vm);
            // This is the same striped lock key used by the other rollup writers, so a clear
            // cannot interleave with an associate or refresh on the same VM.
            _rollupLock.lock(vm.hashCode());
            try {
               updateRollupOnDissociate(vm, entry.getValue());
            } finally {
               _rollupLock.unlock(vm.hashCode());
            }
         }
      } catch (Exception e) {
         _log.error("clearComplianceStatus: Exception: ", e);
      }
      _log.debug("DONE clearComplianceStatus: entity = {} Profile = {}",
         entities, profile);
   }

   /**
    * The provider call runs before the lock is taken. The forced check inside it saves through
    * updateModifiedCompliance, which takes and releases the same stripe on its own, so that has
    * finished before this method locks.
    */
   private void updateRollupOnAssociateInt(ProfileId profile, ManagedObjectReference vm,
                                           String disk) {

      if (vm == null) {
         return;
      }

      ComplianceResult newCompliance;
      if (disk == null) {
         newCompliance = updateComplianceForVmOnAssociate(vm, profile);
      } else {
         newCompliance = updateComplianceForDiskOnAssociate(vm, disk, profile);
      }

      _rollupLock.lock(vm.hashCode());
      try {
         // update rollup results
         RollupComplianceResult rollup = getRollupComplianceResult(vm, true);

         // update rollup with compliance
         if(newCompliance != null) {
            // With isAssociation=true this always returns true: a matching slot is overwritten,
            // otherwise the result is appended. So the write below always runs.
            boolean modified = modifyRollupOnNewCompliance(rollup, newCompliance, true);
            if(modified) {
               updateRollupComplianceResult(rollup);
            }
         } else {
            // A failed or ambiguous provider answer leaves the stored rollup unchanged.
            _log.warn("[updateRollupOnAssociateInt] Unable to calculate compliance " +
                           "for profile Id: '{}'  VM: '{}'  Disk: '{}'",
                      profile.getUniqueId(), vm.getValue(), disk != null ? disk : "<null>");
         }
      } finally {
         _rollupLock.unlock(vm.hashCode());
      }
   }

   /**
    * Removes every rollup entry whose entity matches one of the deleted entities. Example: entries
    * for vm, d1 and d2 with d1 deleted leave vm and d2; deleting all three leaves an empty array,
    * and updateRollupComplianceResult then deletes the record.
    */
   private void updateRollupOnDissociateInt(ManagedObjectReference vm,
                                            List<ServerObjectRef> deletedVmEntities) {

      if (vm == null) {
         return;
      }

      // create=false, so a VM with no stored rollup is only logged and nothing is created.
      RollupComplianceResult rollup = getRollupComplianceResult(vm, false);
      if(rollup == null) {
         _log.error("[updateRollupOnDissociateInt] rollup compliance is NULL");
         return;
      }
      _log.debug("[updateRollupOnDissociateInt] rollup compliance is {}", rollup);

      ComplianceResult[] complianceResults = rollup.getResult();
      if (complianceResults != null) {
         List<ComplianceResult> newComplianceResults = new ArrayList<ComplianceResult>();

         for (ComplianceResult complianceResult : complianceResults) {
            boolean found = false;
            for (ServerObjectRef entity : deletedVmEntities) {
               if (PBMUtils.areServerObjectRefsEqual(
                  complianceResult.getEntity(), entity)) {
                  found = true;
                  break;
               }
            }

            if (!found) {
               newComplianceResults.add(complianceResult);
            }
         }
         rollup.setResult(newComplianceResults
            .toArray(new ComplianceResult[] {}));

         _log.debug("[updateRollupOnDissociateInt] Rollup updated with removed compliance result {} ", rollup);
         updateRollupComplianceResult(rollup);
      }
   }

   /**
    * Returns the stored rollup value when one exists. Otherwise it returns a new default rollup
    * with an empty result array if create is true, or null if it is false. The new rollup is not
    * stored here.
    */
   private RollupComplianceResult getRollupComplianceResult(ManagedObjectReference vm,
                                                            boolean create) {

      ServerObjectRef entity = getServerObjectRef(vm);
      VersionedObject<RollupComplianceResult> result =
                _persistenceManager.getRollupComplianceResult(entity);

      if (result == null && create) {
         RollupComplianceResult rollup =
                   ComplianceResultFactory.createDefaultRollupComplianceResult(entity);
         rollup.setResult(new ComplianceResult[] {});
         return rollup;
      } else if (result == null) {
         return null;
      }

      return result.getValue();
   }

   /*
    * This function is used to apply compliance for an associated vm
    * result returned is applied to the vm's rollup result
    */
   private ComplianceResult updateComplianceForVmOnAssociate(ManagedObjectReference vm,
                                                             ProfileId profile) {

      // The ref keeps the VM reference's type string, which getVirtualMachineDisk sets to
      // virtualMachine.
      ServerObjectRef ref = getServerObjectRef(vm);
      return updateComplianceResultOnAssociate(ref, profile);
   }

   /*
    * This function applies compliance for associated disk
    * result returned is applied to the parent vm's rollup result
    */
   private ComplianceResult updateComplianceForDiskOnAssociate(ManagedObjectReference vm,
                                                               String diskKey,
                                                               ProfileId profile) {
      // The disk ref is rebuilt as vmKey:diskKey with the disk type, matching the keys written by
      // getAllVirtualMachineDisks.
      ServerObjectRef ref = getServerObjectRef(vm, diskKey);
      return updateComplianceResultOnAssociate(ref, profile);
   }

   /*
    * Get compliance result for an associated vm or disk by checking the compliance
    * against the first registered compliance provider
    */
   private ComplianceResult updateComplianceResultOnAssociate(ServerObjectRef entity,
                                                              ProfileId profile) {
      // Runs a single-entity forced check, which also saves the result into any existing rollup,
      // and returns that one result.
      ComplianceResult[] compliance = null;

      try {
         if(_log.isDebugEnabled()) {
            _log.debug("[updateComplianceResultOnAssociate] Checking compliance " +
                       "for entity: {}", entity);
         }
         Future<ComplianceResult[]> f = new BlockingFuture<ComplianceResult[]>();
         forceComplianceCheck(new ServerObjectRef[] {entity}, profile, f);
         compliance = f.get();
      } catch (InterruptedException e) {
         if(_log.isErrorEnabled()) {
            _log.error("[updateComplianceResultOnAssociate] InterruptedException " +
                       "while updating compliance result for entity: {}", entity, e);
         }
      } catch (ExecutionException e) {
         if(_log.isErrorEnabled()) {
            _log.error("[updateComplianceResultOnAssociate] ExecutionException " +
                       "while updating compliance result for entity: {}", entity, e);
         }
      }

      // return the compliance result
      if (compliance != null && compliance.length == 1) {
         _log.debug("[updateComplianceResultOnAssociate] return compliance result: {}",
                    PBMUtils.serializePbmObject(compliance[0]));
         return compliance[0];
      } else {
         _log.debug("[updateComplianceResultOnAssociate] return NULL compliance result");
         return null;
      }
   }

   /**
    * Update the rollup compliance result by adding new compliance
    * or by modifying existing compliance.
    * <p>
    * Returns true if modify was successful.
    */
   private static boolean modifyRollupOnNewCompliance(RollupComplianceResult rollup,
                                                      ComplianceResult newCompliance,
                                                      boolean isAssociation) {

      // A disk result is slotted by its full key and a VM result by the first non-disk entry. On
      // association, a found slot is overwritten or the result is appended. On refresh, a found
      // slot is overwritten only if both profiles are set, their unique ids are equal and the
      // stored entry is not mismatch; with no slot, nothing changes.
      String diskKey = null;
      if (isVirtualDiskCompliance(newCompliance)) {
         diskKey = newCompliance.getEntity().getKey();
         _log.trace("[modifyRollupOnNewCompliance] found disk key {}", diskKey);
      }

      // Auto-unboxing turns the returned Integer into int for the comparison.
      Integer resultIndex = findRollupResultIndex(rollup, diskKey);
      ComplianceResult oldArray[] = rollup.getResult();

      if (resultIndex >= 0) {
         // Example on refresh: a stored entry with profile P and no mismatch is replaced by a new
         // P result. A new Q result, or a stored entry flagged mismatch, leaves the entry as it is
         // and returns false.
         if (isAssociation
             || (oldArray[resultIndex].getProfile() != null
                 && newCompliance.getProfile() != null
                 && oldArray[resultIndex].getProfile().getUniqueId().equals(
                    newCompliance.getProfile().getUniqueId())
            && !oldArray[resultIndex].isMismatch())) {
            oldArray[resultIndex] = newCompliance;
            _log.trace("[modifyRollupOnNewCompliance] Compliance updated.");
            return true;
         } else {
            _log.debug("[modifyRollupOnNewCompliance] no profile matched or the old compliance is a mismatch.");
            return false;
         }
      }

      /*
       * Adding dissociate compliance of a non existent entry in the compliance
       * statuses array is a no op.
       */

      if (!isAssociation) {
         _log.debug("[modifyRollupOnNewCompliance] Didn't find a matching  entry in " +
                    "the array of status results.");
         return false;
      }

      /*
       * Adding a new profile association compliance.
       */
      ComplianceResult[] newArray = new ComplianceResult[oldArray.length + 1];
      System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
      newArray[oldArray.length] = newCompliance;
      rollup.setResult(newArray);

      return true;
   }

   /**
    * Returns true if the compliance refers to a virtual disk.
    */
   private static boolean isVirtualDiskCompliance(ComplianceResult compliance) {
      // Compares the entity's type string with the virtualDiskId type name; anything else,
      // including VM, counts as not a disk.
      return compliance.getEntity().getObjectType().equals(
         ObjectType.virtualDiskId.toString());
   }

   /**
    * Update the Rollup compliance result for the VM that the modified
    * VM disk or VM belong to.
    */
   private void updateModifiedCompliance(ComplianceResult newCompliance) {

      // An entity that is neither a VM nor a disk key containing a colon leaves vm's value null,
      // and such a result is skipped below.
      ManagedObjectReference vm = new ManagedObjectReference();
      getVirtualMachineDisk(newCompliance.getEntity(), vm);
      if(vm.getValue() == null) {
         return;
      }

      _rollupLock.lock(vm.hashCode());
      try {
         // fetching existing results
         RollupComplianceResult rollup =
            getRollupComplianceResult(vm, false);
         if(rollup == null) {
            _log.debug("[updateModifiedCompliance] no rollup bail out now");
            return;
         }

         // update rollup compliance
         boolean modified = modifyRollupOnNewCompliance(rollup, newCompliance, false);
         if (modified) {
            _log.trace("[updateModifiedCompliance] updating rollup compliance");
            updateRollupComplianceResult(rollup);
         }
      } finally {
         // unlock
         _rollupLock.unlock(vm.hashCode());
      }
   }

   /**
    * An empty result array deletes the stored record, and does nothing if none is stored.
    * Otherwise the rollup is inserted when no record exists; when one exists, a result rebuilt by
    * the factory replaces the value of the stored versioned object before update.
    */
   private void updateRollupComplianceResult(RollupComplianceResult rollup) {

      String rollupComplianceResultId = rollup.getEntity().getKey();

      // fetch persistence object
      VersionedObject<RollupComplianceResult> rollupComplianceResult =
         _persistenceManager.getRollupComplianceResult(rollup.getEntity());

      try {
         // if all compliance results are removed
         if (rollup.getResult().length == 0) {
            _log.trace("[updateRollupComplianceResult] delete RollupComplianceResult " +
                       "with id {}", rollupComplianceResultId);

            if (rollupComplianceResult != null) {
               _persistenceManager.delete(rollupComplianceResult);
            }
         } else {
            // create a rollup compliance result object
            ComplianceResult[] complianceResults = rollup.getResult();
            ServerObjectRef entity = rollup.getEntity();
            RollupComplianceResult rc =
               ComplianceResultFactory.createRollupComplianceResult(complianceResults, entity);
            _log.trace("[updateRollupComplianceResult] update RollupComplianceResult with id {}",
                       rollupComplianceResultId);

            if (rollupComplianceResult == null) {
               _log.trace("Inserting rollupComplianceResult in persistence store");
               _persistenceManager.insert(rollup);
            } else {
               _log.trace("Updating rollupComplianceResult in peristence store");
               rollupComplianceResult.setValue(rc);
               _persistenceManager.update(rollupComplianceResult);
            }
         }
      } catch (Exception e) {
         _log.error("ComplianceManager:updateRollupComplianceResult:exception : ",
                    e);
      }
   }

   /**
    * Builds a rollup key ref from the VM reference: the key is the VM value, the type is the
    * reference's type and the server UUID is its server GUID.
    */
   private ServerObjectRef getServerObjectRef(ManagedObjectReference vm) {
      ServerObjectRef entity = new ServerObjectRef();
      entity.setKey(vm.getValue());
      entity.setObjectType(vm.getType());
      entity.setServerUuid(vm.getServerGuid());
      return entity;
   }

   /**
    * Example: VM value k with disk key d1 gives key k:d1 and type virtualDiskId.
    */
   private ServerObjectRef getServerObjectRef(ManagedObjectReference vm, String disKey) {
      ServerObjectRef entity = new ServerObjectRef();
      entity.setKey(vm.getValue() + COLON + disKey);
      entity.setObjectType(ObjectType.virtualDiskId.toString());
      entity.setServerUuid(vm.getServerGuid());
      return entity;
   }

   /**
    * Util method
    * <p>
    * Finds the index of the profile association compliance for a profile entity
    * association.
    * <p>
    * Index -1 indicates that the compliance for the profile-entity is not yet
    * specified in the array of compliance results.
    */
   private static Integer findRollupResultIndex(RollupComplianceResult rollup,
                                                String diskKey) {

      // For a VM result, the first entry that is not a disk is the slot. For a disk result, the
      // slot is the entry whose full key equals diskKey. Example: entries for vm, a:d1 and a:d2
      // give index 2 for a:d2 and 0 for a null key; -1 means no slot or no result array.
      final boolean diskCompliance = (diskKey != null);
      ComplianceResult[] complianceResults = rollup.getResult();

      if (complianceResults != null) {

         for (int i = 0; i < complianceResults.length; i++) {
            final ComplianceResult oldCompliance = complianceResults[i];
            // A VM result never matches a disk slot, and a disk result never matches the VM slot.
            if (isVirtualDiskCompliance(oldCompliance) != diskCompliance) {
               continue;
            }

            if (!diskCompliance) {
               return new Integer(i);
            }

            final String oldDisk = oldCompliance.getEntity().getKey();
            if (oldDisk != null && oldDisk.equals(diskKey)) {
               return new Integer(i);
            }
         }
      }
      return -1;
   }

   /**
    * Fills vm as an out parameter and returns the disk key. A VM entity copies its key, type and
    * server UUID, and the result is null. A disk key splits at the first colon, so k:d1:x gives VM
    * k and disk d1:x. A disk key with no colon, or any other type, leaves vm untouched and returns
    * null.
    */
   private String getVirtualMachineDisk(ServerObjectRef entity,
                                        ManagedObjectReference vm) {
      String diskKey = null;
      String objectType = entity.getObjectType();
      if (objectType.equals(ObjectType.virtualMachine.toString())) {
         vm.setServerGuid(entity.getServerUuid());
         vm.setType(entity.getObjectType());
         vm.setValue(entity.getKey());
      } else if (objectType.equals(ObjectType.virtualDiskId.toString())) {
         String key = entity.getKey();
         int index = key.indexOf(COLON);
         if (index != -1) {
            String vmId = key.substring(0, index);
            diskKey = key.substring(index + 1, key.length());

            vm.setServerGuid(entity.getServerUuid());
            vm.setType(ObjectType.virtualMachine.toString());
            vm.setValue(vmId);
         }
      }

      return diskKey;
   }

   @Override
   public void updateOutOfDateComplianceResults(ProfileId[] profileIds) throws InvalidArgument,
            ProfileStorageFault {
      // Profiles are processed in order, and the first failure stops the rest.
      for (ProfileId id : profileIds) {
         updateOutOfDateComplianceResults(id);
      }
   }

   /**
    * Skips profiles with no associated entities. Otherwise every stored result for the profile is
    * flagged mismatch, with status outOfDate when dataService is on, and saved through refresh
    * rules. Those rules replace a stored entry only while it has the same profile and is not yet
    * flagged mismatch.
    */
   @Override
   public void updateOutOfDateComplianceResults(ProfileId profileId) throws InvalidArgument,
            ProfileStorageFault {
      ServerObjectRef[] entities = null;
      try {
         entities = _associationService.queryAssociatedEntity(profileId, null);
         if (entities == null || entities.length == 0) {
            return;
         }
         List<ComplianceResult> complianceResults =
            _persistenceManager.getComplianceResultsByProfileId(profileId.getUniqueId());
         for (ComplianceResult complianceResult : complianceResults) {
            complianceResult.setMismatch(true);
            if(Features.isEnabled("dataService")) {
               complianceResult.setComplianceStatus(ComplianceResult.ComplianceStatus.outOfDate.name());
            }
         }
         saveComplianceResults(complianceResults);
      } catch (Exception e) {
         ProfileStorageFault fault = new ProfileStorageFault();
         fault.setMessage("Internal error: " + e.getMessage());
         throw fault;
      }
   }

   private ServerObjectRef[] removeInvalidObjectsAndDuplicates(
      ServerObjectRef[] source, Set<String> allowedTypes) {

      // converter from ServerObjectRef to a list
      // to support remove() operation on the list
      // in the context of for( : ) searching statement
      CopyOnWriteArrayList<ServerObjectRef> list =
         new CopyOnWriteArrayList<ServerObjectRef>(Arrays.asList(source));

      // Keyed by entity key, so for duplicate keys the later ref wins; the returned order follows
      // HashMap iteration, not the input order.
      Map<String, ServerObjectRef> map = new HashMap<String, ServerObjectRef>();

      for (ServerObjectRef ref : list) {
         String objectType = ref.getObjectType();
         String objectKey = ref.getKey();

         // Entries with a null or empty type or key are logged and dropped, while entries with a
         // disallowed type are dropped without a log.
         if (objectType == null || objectType.length() == 0) {
            _log.error(String.format("Removing invalid object type for " +
               "entity (%s) from list", PBMUtils.serializePbmObject(ref)));
            list.remove(ref);
         } else if (objectKey == null || objectKey.length() == 0) {
            _log.error("Removing invalid object type for " +
               "entity ({}) from list", PBMUtils.serializePbmObject(ref));
            list.remove(ref);
         } else if (!allowedTypes.contains(objectType)) {
            list.remove(ref);
         } else {
            map.put(ref.getKey(), ref);
         }
      }

      // InvalidArgument is thrown when no entry survives, so callers never receive an empty array
      // from here.
      if (map.isEmpty()) {
         throw new InvalidArgument();
      }

      return map.values().toArray(new ServerObjectRef[] {});
   }

   @Override
   public void datastoreTagChangeAction(String datastoreQsId) {

      _log.debug("[datastoreTagChangeAction] Starting datastore compute compliance for datastore: {}",
                 datastoreQsId);
      // Passes this manager so the computer can call back into it.
      _datastoreEntitiesComplianceComputer.computeCompliance(datastoreQsId, this);
   }

   @Override
   public void restartComputeCompliance() {
      _log.debug("[restartComputeCompliance] Starting datastore compute compliance...");
      // The computer gets this manager as its callback, and the completion log runs only after the
      // call returns.
      _datastoreEntitiesComplianceComputer.restartComputeCompliance(this);
      _log.debug("[restartComputeCompliance] Completed datastore compute compliance.");
   }

   /**
    * Runs checkCompliance for its side effect of updating stored rollups; the results are only
    * logged, and every failure is swallowed after logging.
    */
   @Override
   public void invokeCheckCompliance(ServerObjectRef[] entities) {
      if(entities.length == 0) {
         return;
      }
      Future<ComplianceResult[]> f = new BlockingFuture<ComplianceResult[]>();
      try {
         // checkCompliance completes f before returning, so get() below returns at once or throws
         // ExecutionException.
         checkCompliance(entities, null, f);
         ComplianceResult[] cmplResults = f.get();
         for(ComplianceResult cmplResult : cmplResults) {
            _log.debug("ObjectType {} with key {} is {}",
               cmplResult.entity.getObjectType(), cmplResult.entity.getKey(),
               cmplResult.getComplianceStatus());
         }

         _log.info("CheckCompliance completed succesfully");
      } catch (InterruptedException e) {
         _log.debug("CheckCompliance for entities was interrupted for the following entities", e);
         if(_log.isDebugEnabled()) {
            for(ServerObjectRef entity: entities) {
               _log.debug("ServerObjectRef:  " + entity);
            }
         }
      } catch (Exception e) {
         _log.error("CheckCompliance for following entities failed: ", e);
         for(ServerObjectRef entity: entities) {
            _log.error("ServerObjectRef: {}", entity);
         }
      }
   }

   /**
    * Asks the query service for the ids of datastores whose summary URL contains the container id.
    * It returns the id only when exactly one datastore matches; none or several are logged and
    * give null, and a null container id is formatted as the text null.
    */
   private String getDatastoreQsId(String containerId)
                                                      {
      // escape single quotes so the id cannot break out of the query string literal
      final String escapedContainerId =
               containerId == null ? null : containerId.replace("'", "''");
      final String query =
               String.format(
                        "for $ds in //Datastore "
                                 + "where contains($ds/summary/url, '%s') "
                                 + "return <item>{data($ds/@qs:id)}</item>",
                        escapedContainerId);

      // The query runs with vpx options bound to this VC server's GUID.
      final Map<String, Object> queryOptions =
               QsUtils.buildQueryOptions("vpx", PBMUtils.getVcServerGuid());
      final InputStream is =
               _qsClient.executeNakedQueryWithOptions(QsUtils.getNamespaceVPXDecls("getDatastoreQsId")
                        + "\n" + query, queryOptions);
      final List<String> results = QsUtils.getStringFromStream(is);
      // Null travels back to processComplianceAlarm, where computeCompliance ignores it.
      if (results.size() == 1) {
         return results.get(0);
      }
      _log.error("[getDatastoreQsId] query returned incorrect results: {}",
                 results);
      return null;
   }

   /**
    * The RISE feature picks the datastore lookup: a managed object id from the VC query or an id
    * from the query service. Either way a null id leads to no work.
    */
   @Override
   public void processComplianceAlarm(String containerId) {
      _log.info("[processComplianceAlarm] containerId: {}", containerId);

      if (Features.isEnabled("RISE")) {
         String datastoreMoId = _vcQuery.getContainerDatastoreId(containerId);
         computeCompliance(datastoreMoId);
      } else {
         String datastoreQsId = getDatastoreQsId(containerId);
         computeCompliance(datastoreQsId);
      }
   }

   /**
    * A null datastore id is ignored; any other id starts the computer with this manager as
    * callback.
    */
   @Override
   public void computeCompliance(String datastoreId) {
      if (datastoreId == null) {
         return;
      }
      _datastoreEntitiesComplianceComputer.computeCompliance(datastoreId, this);
   }

   /*
    * This function marks the rollup compliance with unknown compliance, if there is no compliance
    * present in the entry. If the compliance is already present then it overwrites it with
    * unknown compliance only if the previous compliance has a different profile.
    * No rollup compliance result entry means a new entry with unknown compliance is created.
    */

   @Override
   public void markUnknownComplianceIfNeeded(ServerObjectRef entity, ProfileId profile) {

      // For a disk entity, vm is filled with the parent VM, so the lock and the record lookup are
      // both per VM.
      ManagedObjectReference vm = new ManagedObjectReference();
      getVirtualMachineDisk(entity, vm);

      _rollupLock.lock(vm.hashCode());
      try {

         // The lookup and any new rollup both use the VM ref, also when the entity is a disk.
         ServerObjectRef vmEntityRef = getServerObjectRef(vm);
         VersionedObject<RollupComplianceResult> rollupComplianceResult =
            _persistenceManager.getRollupComplianceResult(vmEntityRef);

         // The unknown result keeps the original entity, VM or disk, so it lands in that entity's
         // slot inside the VM rollup.
         ComplianceResult unknownComplianceResult =
            ComplianceResultFactory.createComplianceResult(entity, profile,
                  com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceStatus.unknown);

         if(rollupComplianceResult != null) {

            // The change is made to the stored object's value, and update() writes the same
            // versioned object back.
            boolean isModified  =
               modifyRollupWithUnknownCompliance(rollupComplianceResult.getValue(), unknownComplianceResult);

            if(isModified) {
               _log.debug("Updating existing RollupCompliance entry with Unknown compliance for entity {}", entity);
               _persistenceManager.update(rollupComplianceResult);
            }
         } else {

            // A new record holding only the unknown result is inserted under the VM ref, even when
            // the entity is a disk.
            RollupComplianceResult rollup =
                     ComplianceResultFactory.createRollupComplianceResult(
                              new com.vmware.vim.binding.pbm.compliance.ComplianceResult[] {unknownComplianceResult}, vmEntityRef);

            _log.debug("No RollupCompliance entry found for entity {}, so creating an entry with unknown compliance.", entity);
            _persistenceManager.insert(rollup);
         }
      } finally {
         _rollupLock.unlock(vm.hashCode());
      }
   }

   /**
    * Update the rollup compliance result by adding new compliance
    * or by modifying existing compliance.
    * <p>
    * Returns true if modify was successful.
    */
   private boolean modifyRollupWithUnknownCompliance(RollupComplianceResult rollup,
                                                     ComplianceResult unknownCompliance) {

      // Applies the opposite profile rule to modifyRollupOnNewCompliance: a found slot is replaced
      // only when both profiles are set and their unique ids differ. Same profile, or a null
      // profile on either side, keeps the stored entry. With no slot, the unknown result is
      // appended. Example: stored P with unknown Q gives replacement; stored P with unknown P
      // gives no change.
      String diskKey = null;
      if (isVirtualDiskCompliance(unknownCompliance)) {
         diskKey = unknownCompliance.getEntity().getKey();
         _log.debug("[modifyRollupWithUnknownCompliance] found disk key {}", diskKey);
      }

      Integer resultIndex = findRollupResultIndex(rollup, diskKey);
      ComplianceResult oldArray[] = rollup.getResult();

      if (resultIndex >= 0) {

         if (oldArray[resultIndex].getProfile() != null && unknownCompliance.getProfile() != null
                  && !oldArray[resultIndex].getProfile().getUniqueId()
                           .equals(unknownCompliance.getProfile().getUniqueId())) {

            oldArray[resultIndex] = unknownCompliance;
            _log.debug("[modifyRollupWithUnknownCompliance] profile not matched so updating " +
                       "compliance to unknown.");
            return true;
         } else {
            _log.debug("[modifyRollupWithUnknownCompliance] profile {} for entity {} is same " +
                    "so not marking compliance as unknown.", unknownCompliance.getProfile(),
                    unknownCompliance.getEntity());
            return false;
         }
      }

      // The append leaves earlier slots at their indexes.
      ComplianceResult[] newArray = new ComplianceResult[oldArray.length + 1];
      System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
      newArray[oldArray.length] = unknownCompliance;
      rollup.setResult(newArray);

      return true;
   }

   /**
    * Call the entity list version passing the ServerObjectRef for
    * OUT_OF_DATE compliance
    */
   public void queryOutOfDateEntities(Future<ServerObjectRef[]> future) {
      // Shorthand for a rollup status query with outOfDate.
      queryByRollupComplianceStatus(ComplianceResult.ComplianceStatus.outOfDate.name(), future);
   }

   /**
    * A status name outside the enum throws IllegalArgumentException in getEntitiesByRollupStatus,
    * which becomes an InvalidArgument on complianceStatus. Other failures keep a RuntimeFault's
    * class or become a PBMFault.
    */
   public void queryByRollupComplianceStatus(String status, Future<ServerObjectRef[]> f) throws InvalidArgument {
      long startTime = System.currentTimeMillis();

      try {
         Collection<ServerObjectRef> entities = getEntitiesByRollupStatus(status);
         ServerObjectRef[] result = entities.toArray(new ServerObjectRef[entities.size()]);
         _log.info("[API-Benchmarking] {} {} VMs returned by queryByRollupComplianceStatus API. " +
                   "Time taken = {} ms", entities.size(), status,
                   System.currentTimeMillis() - startTime);
         f.set(result);
      } catch (IllegalArgumentException ex) {
         String message = "complianceStatus is invalid";
         _log.error(message + ", complianceStatus: {}", status, ex);
         f.setException(ExceptionUtil.createInvalidArgumentException(message, "complianceStatus"));
      } catch (Exception e) {
         _log.error("Failed to fetch all RollupComplianceResults for {}: ", status, e);
         ExceptionUtil.setFutureException(e, f, (e instanceof RuntimeFault) ? e.getClass() : PBMFault.class);
      }
   }

   /**
    * Queries rollup by compliance status
    *
    * @param complianceStatus
    * @param f
    */
   public void queryByRollupComplianceStatusEx(String complianceStatus,
                                               Future<RollupComplianceResult[]> f) {

      // Same validation and fault mapping as queryByRollupComplianceStatus, but whole rollup
      // results are returned instead of entity refs.
      SimpleTimeCounter counter = new SimpleTimeCounter("queryByRollupComplianceStatus");
      _log.debug("Input compliance status = {}", complianceStatus);
      try {

         Collection<RollupComplianceResult> rollupList = getRollupByStatus(complianceStatus);
         f.set(rollupList.toArray(new RollupComplianceResult[rollupList.size()]));

      } catch (IllegalArgumentException ex) {
         String message = "complianceStatus is invalid";
         _log.error(message + ", complianceStatus: {}", complianceStatus, ex);
         f.setException(ExceptionUtil.createInvalidArgumentException(message, "complianceStatus"));
         return;
      } catch (Exception e) {
         _log.error("Failed to fetch all RollupComplianceResults for {}: ", complianceStatus, e);
         ExceptionUtil.setFutureException(e, f, (e instanceof RuntimeFault) ? e.getClass() : PBMFault.class);
         return;
      } finally {
         counter.stop();
      }
   }

   /**
    * Get entities by rollup compliance result status
    *
    * @param complianceStatus
    * @return
    * @throws Exception
    */
   private Collection<ServerObjectRef> getEntitiesByRollupStatus(String complianceStatus)
                   throws Exception {
      // Scans every stored rollup page by page and keeps entities whose overall status equals the
      // input.
      _log.info("Input compliance status: {}", complianceStatus);

      // guard conditions
      PBMUtils.assertNotNull(complianceStatus, "complianceStatus");
      // Called only for its exception: an unknown name throws IllegalArgumentException before any
      // store access.
      ComplianceResult.ComplianceStatus.valueOf(complianceStatus);
      PBMUtils.assertNotNull(_persistenceManager, "_persistenceManager");

      _log.trace("Querying for RollupComplianceResult from persistence manager");
      // ServerObjectRef.key to ServerObjectRef map (for those eligible)
      Map<String, ServerObjectRef> entityIdToEntityMap = new HashMap<String, ServerObjectRef>();
      // Paging starts at generation 0. Each page supplies the next threshold and an end flag, and
      // the do-while fetches at least one page even when the store is empty.
      long thIdGeneration = 0;
      boolean end = false; // end of result set
      do {
         // get all rollup results
         PaginatedResult<RollupComplianceResult> pr =
                         _persistenceManager.getAllRollupComplianceResult(thIdGeneration);

         thIdGeneration = pr.getNextThresholdGeneration();
         end = pr.isEnd(); // is this last batch
         List<VersionedObject<RollupComplianceResult>> rollupVoList = pr.getResult();
         PBMUtils.assertNotNull(rollupVoList, "rollupVoList");

         for (VersionedObject<RollupComplianceResult> rollupVo: rollupVoList) {
            PBMUtils.assertNotNull(rollupVo, "rollupVo");

            // Check eligibility
            RollupComplianceResult rollup = rollupVo.getValue();
            PBMUtils.assertNotNull(rollup, "rollup");
            _log.trace("RollupComplianceResult = {}", rollup.toString());

            if (complianceStatus.equals(rollup.getOverallComplianceStatus())) {
               // Keyed by entity key, so if an entity shows up on more than one page the last one
               // wins.
               entityIdToEntityMap.put(rollup.getEntity().getKey(), rollup.getEntity());
            }
         }
      } while (!end);

      Collection<ServerObjectRef> entities = entityIdToEntityMap.values();
      _log.debug("Matched rollup entities = {}", entities);

      return entities;
   }

   /**
    * Get rollup compliance results by rollup compliance result status
    *
    * @param complianceStatus
    * @return
    * @throws Exception
    */
   private Collection<RollupComplianceResult> getRollupByStatus(String complianceStatus)
                   throws Exception {
      // Same paginated scan as getEntitiesByRollupStatus, but it keeps the whole rollup for each
      // matching entity key.
      _log.info("Input compliance status: {}", complianceStatus);

      // guard conditions
      PBMUtils.assertNotNull(complianceStatus, "complianceStatus");
      ComplianceResult.ComplianceStatus.valueOf(complianceStatus);
      PBMUtils.assertNotNull(_persistenceManager, "_persistenceManager");

      _log.trace("Querying for RollupComplianceResult from persistence manager");
      // ServerObjectRef.key to RollupComplianceResult map (for those eligible)
      Map<String, RollupComplianceResult> entityToRollupMap =
         new HashMap<String, RollupComplianceResult>();
      long thIdGeneration = 0;
      boolean end = false; // end of result set
      do {
         // get all rollup results
         PaginatedResult<RollupComplianceResult> pr =
                         _persistenceManager.getAllRollupComplianceResult(thIdGeneration);

         thIdGeneration = pr.getNextThresholdGeneration();
         end = pr.isEnd(); // is this last batch
         List<VersionedObject<RollupComplianceResult>> rollupVoList = pr.getResult();
         PBMUtils.assertNotNull(rollupVoList, "rollupVoList");

         for (VersionedObject<RollupComplianceResult> rollupVo: rollupVoList) {
            PBMUtils.assertNotNull(rollupVo, "rollupVo");

            // Check eligibility
            RollupComplianceResult rollup = rollupVo.getValue();
            PBMUtils.assertNotNull(rollup, "rollup");
            _log.trace("RollupComplianceResult = {}", rollup.toString());

            if (complianceStatus.equals(rollup.getOverallComplianceStatus())) {
               entityToRollupMap.put(rollup.getEntity().getKey(), rollup);
            }
         }
      } while (!end);

      Collection<RollupComplianceResult> result = entityToRollupMap.values();
      _log.debug("Matched RollupComplianceResults = {}", result);

      return result;
   }

   /**
    * Called by the compliance alarm listener; the notification argument is taken as the container
    * id through toString.
    */
   @Override
   public void update(Observable o, Object containerId) {
      processComplianceAlarm(containerId.toString());
   }

   /**
    * Queries compliance results by compliance status, optionally filtered by
    * profile, by traversing the rollup compliance results, since each
    * compliance result holds both the profile and the entity.
    *
    * @param complianceStatus
    * @param profileId
    * @param f
    */
   public void queryByComplianceStatus(String complianceStatus, ProfileId profileId,
                                       Future<ComplianceResult[]> f) {

      // Validates the status name and, when given, the profile. It then scans every stored rollup
      // page by page and collects individual results that have a profile, match the profile filter
      // and have the requested status. Results are keyed by entity key, so each entity appears
      // once and the last match wins.
      SimpleTimeCounter counter = new SimpleTimeCounter("queryByComplianceStatus");
      _log.debug("Input compliance status = {}, ProfileId Id = {}", complianceStatus, profileId);

      try {

         if (complianceStatus == null) {
            throw ExceptionUtil.createInvalidArgumentException("complianceStatus is null",
               "complianceStatus");
         }

         try {
            // An unknown status name becomes InvalidArgument here, before the store is read.
            Enum.valueOf(ComplianceResult.ComplianceStatus.class, complianceStatus);
         } catch (Exception ex) {
            throw ExceptionUtil.createInvalidArgumentException("complianceStatus is invalid",
               "complianceStatus");
         }

         if (profileId != null) {
            // get VersionObject of capability based profile
            VersionedObject<CapabilityBasedProfile> profileVersionObject = null;
            // Any lookup failure, a missing record or an empty value for the profile is reported
            // as InvalidArgument on profileId.
            try {
               profileVersionObject = _persistenceManager.getCapabilityBasedProfile(profileId);
            } catch (Exception ex) {
               throw ExceptionUtil.createInvalidArgumentException("profileId is invalid",
                  "profileId");
            }

            if (profileVersionObject == null) {
               throw ExceptionUtil.createInvalidArgumentException("profileId is invalid",
                  "profileId");
            }
            CapabilityBasedProfile profile = profileVersionObject.getValue();
            if (profile == null) {
               throw ExceptionUtil.createInvalidArgumentException("profileId is invalid",
                  "profileId");
            }
         }

         // Guava's checkArgument throws IllegalArgumentException, which the generic catch below
         // reports as a PBMFault.
         Preconditions.checkArgument(_persistenceManager != null, "persistenceManager is null");
         _log.trace("Querying for RollupComplianceResult from persistence manager");
         // ServerObjectRef.key to ComplianceResult map
         Map<String, ComplianceResult> entityIdToComplianceMap =
            new HashMap<String, ComplianceResult>();
         long thIdGeneration = 0;
         boolean end = false;
         do {
            PaginatedResult<RollupComplianceResult> pr =
               _persistenceManager.getAllRollupComplianceResult(thIdGeneration);

            thIdGeneration = pr.getNextThresholdGeneration();
            end = pr.isEnd();
            List<VersionedObject<RollupComplianceResult>> results = pr.getResult();
            Preconditions.checkArgument(results != null, "getAllRollupComplianceResult returned null");
            for (VersionedObject<RollupComplianceResult> rollupComplianceResultObject : results) {
               Preconditions.checkArgument(rollupComplianceResultObject != null,
                  "rollupComplianceResultObject is null");
               RollupComplianceResult rollup = rollupComplianceResultObject.getValue();
               Preconditions.checkArgument(rollup != null, "RollupComplianceResult is null");

               ComplianceResult[] complianceResults = rollup.getResult();
               // A rollup with no result array is skipped rather than treated as an error.
               if (complianceResults == null) {
                  continue;
               }
               for (ComplianceResult complianceResult : complianceResults) {
                  ProfileId profileIdVm = complianceResult.getProfile();
                  _log.trace("complianceResult = {}", complianceResult);
                  // Results with no profile never match. With profileId null, any profile passes
                  // the filter; otherwise the unique ids must be equal. Example: with no profile
                  // filter and status compliant, every profiled compliant result is kept.
                  if (profileIdVm != null
                      && (profileId == null || profileIdVm.getUniqueId().equals(
                         profileId.getUniqueId()))
                      && complianceStatus.equals(complianceResult.getComplianceStatus())) {
                     // put the one for later processing
                     entityIdToComplianceMap.put(complianceResult.getEntity().getKey(),
                        complianceResult);
                  }
               }
            }
         } while (!end);

         Collection<ComplianceResult> result = entityIdToComplianceMap.values();
         _log.trace("Matched ComplianceResults = {}", result);
         f.set(result.toArray(new ComplianceResult[result.size()]));

      } catch (InvalidArgument ex) {
         _log.error("Error occurred in queryByComplianceStatus()", ex);
         f.setException(ex);
         return;
      } catch (Exception e) {
         _log.error("Failed to fetch all ComplianceResults for {}: ", complianceStatus, e);
         ExceptionUtil.setFutureException(e, f, (e instanceof RuntimeFault) ? e.getClass() : PBMFault.class);
         return;
      } finally {
         counter.stop();
      }
   }
}

package com.vmware.pbm.compliance.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.vmware.pbm.compliance.ComplianceProviderRegistryService;
import com.vmware.pbm.compliance.ComplianceService;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.DatastoreEntitiesComplianceComputer;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.persistence.impl.PersistenceManagerHelper;
import com.vmware.pbm.qs.listener.DatastoreTagChangeListener;
import com.vmware.pbm.util.ComplianceResultFactory;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.Properties;
import com.vmware.pbm.util.ServerObjectRefUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.EntityHealthStatus;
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
import com.vmware.vim.storage.common.fault.NotImplementedException;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.BatchArray;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.SharedLock;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.util.VmodlAssertions;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Level;
import org.slf4j.Logger;

/**
 * ComplianceManager implementation.
 * 
 */
public class ComplianceManagerImplOld implements ComplianceManager,
      ComplianceService, DatastoreTagChangeListener, Observer {
   
   /** Default check compliance batch size */
   private static final int DEFAULT_COMPLIANCE_CHECK_BATCH_SIZE = 50;
   
   /** Actual check compliance batch size */
   public static final int COMPLIANCE_CHECK_BATCH_SIZE = Integer
         .parseInt(Properties
               .getInstance()
               .getProperty("pbm.complianceCheckBatchSize",
                     String
                           .valueOf(DEFAULT_COMPLIANCE_CHECK_BATCH_SIZE)));
   
   /** Default number of striped rollup locks */
   private static final int DEFAULT_ROLLUP_NUM_OF_STRIPED_LOCKS = 1024;
   
   /** Actual number of striped rollup locks */
   private static final int ROLLUP_NUM_OF_STRIPED_LOCKS =
         Properties
               .getInstance()
               .getIntProperty("pbm.complianceNumOfStripedLocks",
                     DEFAULT_ROLLUP_NUM_OF_STRIPED_LOCKS);
   
   /** Default check fetchComplianceResult entities batch size */
   private static final int DEFAULT_FETCH_COMPLIANCE_BATCH_SIZE = 100;
   
   /** Actual check  fetchComplianceResult entities batch size */
   private static final int FETCH_COMPLIANCE_BATCH_SIZE =
         Properties
               .getInstance()
               .getIntProperty("pbm.fetchComplianceCheckBatchSize",
                     DEFAULT_FETCH_COMPLIANCE_BATCH_SIZE);

   private static final String COLON = ":";

   /**
    * The idea is to allow concurrent operations for non conflicting vms and interfere for conflicting ones.
    * Each vm will have a lock to synchronize operations over it. The possible rollup touching operations are:
    * addition/modification, remove, disassociate all and associate. Also for every VM we will create the
    * lock in different place by its MoRef hashCode. It is possible for two different vm's to have the same
    * MoRef hashCode. The possibility of that is 1 / 2^32 but if this happens - not a big deal.
    * 
    */
   private static final SharedLock rollupLock =
         new SharedLock(ROLLUP_NUM_OF_STRIPED_LOCKS);
   
   /** The logger */
   private static final Logger log = SPSLoggerFactory
         .getLogger(ComplianceManagerImplOld.class);
   
   /** The set of allowed entity object types for which we do the compliance check */
   private static final Set<String> validTypesForComplianceCheck =
         ImmutableSet.of(ServerObjectRef.ObjectType.virtualMachine.toString(),
               ServerObjectRef.ObjectType.virtualDiskId.toString());

   /** The set of allowed entity object types for which we do the rollup compliance check */
   private static final Set<String> validTypesForRollupComplianceCheck =
         ImmutableSet.of(ServerObjectRef.ObjectType.virtualMachine.toString());
   
   /** The DatastoreEntitiesComplianceComputer object */
   private DatastoreEntitiesComplianceComputer datastoreEntitiesComplianceComputer;

   private final ComplianceProviderRegistryService complianceProviderRegistry;

   /** PBM Persistence Manager object */
   private PersistenceManager persistenceManager;
   
   /** VC inventory query */
   private VcQuery vcQuery;
   
   /** Compliance Manager managed object reference */
   private ManagedObjectReference moRef;
   
   /**
    * ComplianceManagerImplOld constructor
    * 
    * @param complianceProviderRegistry
    * @param persistenceManager
    */
   public ComplianceManagerImplOld(ComplianceProviderRegistryService complianceProviderRegistry, PersistenceManager persistenceManager) {
      this.complianceProviderRegistry = complianceProviderRegistry;
      this.persistenceManager = persistenceManager;
      initMoref();
      // When the FCD_SPBM_Policy feature is enabled, compliance alarms are not observed, so
      // update() and processComplianceAlarm are never triggered by them.
      if (!Features.isEnabled("FCD_SPBM_Policy")) {
         // register for listening compliance alarms only if FCD Spbm policy feature is not enabled 
         ComplianceAlarmListener.getInstance().addObserver(this);
      }
   }

   /**
    * Initialize Compliance Manager managed object reference.
    */
   public void initMoref() {
      // The reference uses the WSDL name of the ComplianceManager type with the fixed value
      // "complianceManager", so every instance reports the same reference.
      moRef =
            new ManagedObjectReference(VmodlTypeMap.Factory
                  .getTypeMap()
                  .getVmodlType(ComplianceManager.class)
                  .getWsdlName(), "complianceManager");
   }
   
   /**
    * VC util bean setter
    * 
    * @param vcQuery
    */
   public void setVcQuery(VcQuery vcQuery) {
      this.vcQuery = vcQuery;
   }

   public void setDatastoreEntitiesComplianceComputer(DatastoreEntitiesComplianceComputer datastoreEntitiesComplianceComputer) {
      this.datastoreEntitiesComplianceComputer = datastoreEntitiesComplianceComputer;
   }

   /**
    * Check the compliance for given entities with given profile.
    * 
    * Expected behavior is to check the compliance for all given entities. If
    * the results for the entities are not available in PBM persistence store
    * then run "checkCompliance" on the compliance provider.
    * 
    * @param entities
    *           the entities for which compliance is needed.
    *           Can be VM, disk or datastore.
    * @param profile
    *           profileId to be matched against.
    *           Note: If null, then use the profile the entity is associated with.
    * @param future
    *           the array of resulting ComplianceResult
    */
   @Override
   public void checkCompliance(ServerObjectRef[] entities, ProfileId profile,
         Future<ComplianceResult[]> future) {
      List<String> entitiesToLock = null;
      List<ComplianceResult> complianceResult = new ArrayList<ComplianceResult>();
      try (SimpleTimeCounter counter =
            new SimpleTimeCounter("checkCompliance", log, Level.INFO)) {
         PBMUtils.checkNullOrEmptyArgument(entities, "entities");
         // The list is sized from the raw input, but it is filled only from entities of allowed
         // types.
         entitiesToLock = new ArrayList<String>(entities.length);
         log.debug("[checkCompliance]  entity : {}, Profile: {}", entities, profile);

         // Only VMs and virtual disks are kept; other object types are dropped silently and get no
         // result.
         ServerObjectRef[] validEntities =
               extractValidObjects(entities, validTypesForComplianceCheck);
         log.trace("Valid entities: {}", (Object) validEntities);
         for (ServerObjectRef entity : validEntities) {
            entitiesToLock.add(entity.getKey());
         }
         // The entities that get recomputed are those whose stored result is in sync (not a
         // mismatch), plus those with no stored result at all. A stored mismatch is returned as
         // is, without asking the provider again.
         List<ServerObjectRef> inSyncEntities = new ArrayList<ServerObjectRef>();
         Future<ComplianceResult[]> complianceResultFuture = new BlockingFuture<>();
         fetchComplianceResult(validEntities, profile, complianceResultFuture);
         ComplianceResult[] fetchedResults = complianceResultFuture.get();
         // TreeMap with the ServerObjectRef comparator is used so that lookups match on the
         // comparator's notion of equality, not on object identity.
         Map<ServerObjectRef, ComplianceResult> fetchedResultMap = new TreeMap<ServerObjectRef, ComplianceResult>(new ServerObjectRefUtils.ServerObjectRefComparator());
         for (ComplianceResult fetchedResult : fetchedResults) {
            if (fetchedResult != null) {
               fetchedResultMap.put(fetchedResult.entity, fetchedResult);
               if (!fetchedResult.mismatch) {
                  inSyncEntities.add(fetchedResult.entity);
               }
            }
         }
         // Entities that have no stored result must be computed, because otherwise they would
         // appear in neither map and would be left out of the answer.
         for (ServerObjectRef entity : validEntities) {
            if (!fetchedResultMap.containsKey(entity)) {
               inSyncEntities.add(entity);
            }
         }
         // When every entity needs computing, the whole valid set is sent in one call and the
         // provider's result order is returned directly.
         if (inSyncEntities.size() == validEntities.length) {
            log.debug("[checkCompliance] Forcing compliance check on all entities");
            complianceResult = forceComplianceCheck(validEntities, profile);
            future.set(complianceResult.toArray(new ComplianceResult[complianceResult.size()]));
         } else {
            log.debug("[checkCompliance] Forcing compliance check on {} entities", inSyncEntities.size());
            complianceResult = forceComplianceCheck(inSyncEntities.toArray(new ServerObjectRef[0]), profile);
            Map<ServerObjectRef, ComplianceResult> computedMap = new TreeMap<ServerObjectRef, ComplianceResult>(new ServerObjectRefUtils.ServerObjectRefComparator());
            for (ComplianceResult computedResult : complianceResult) {
               computedMap.put(computedResult.entity, computedResult);
            }
            // In the mixed case, the output follows the order of validEntities, and a computed
            // result takes precedence over a stored one. Example: for [A, B, C] where only B is a
            // stored mismatch, A and C are recomputed and the output is [A', B, C'].
            List<ComplianceResult> result = new ArrayList<ComplianceResult>(validEntities.length);
            for (ServerObjectRef entity : validEntities) {
               ComplianceResult computedResult = computedMap.get(entity);
               if (computedResult != null) {
                  result.add(computedResult);
               } else {
                  ComplianceResult fetchedResult = fetchedResultMap.get(entity);
                  if (fetchedResult == null) {
                     // Should never happen
                     log.debug("[checkCompliance] Entity:'{}' has neither computedResult nor fetchedResult", entity);
                  } else {
                    result.add(fetchedResult);
                  }
               }
            }
            future.set(result.toArray(new ComplianceResult[0]));
         }
         log.debug("[checkCompliance]: ComplianceResult: {}", complianceResult);
      } catch (Exception ex) {
         log.error("[checkCompliance] Exception occured. Entities: {}, ComplianceResult: {}", entities, complianceResult, ex);
         ExceptionUtil.setFutureException(ex, future);
      }
   }

   /**
    * Performs compliance check and returns compliance result. Also updates results into persistence store.
    * @param entities array of entities for compliance check
    * @param profile profile object
    * @return compliance result
    * @throws URISyntaxException
    * @throws Exception
    */
   private List<ComplianceResult> forceComplianceCheck(ServerObjectRef[] entities, ProfileId profile) throws URISyntaxException, Exception {
      log.debug("[forceComplianceCheck] entities: {}, profile: {}", entities, profile);
      if (entities == null || entities.length == 0) {
         log.warn("[forceComplianceCheck] entities array is null or empty");
         return Collections.emptyList();
      }

      List<ComplianceResult> allResults = new ArrayList<ComplianceResult>(entities.length);
      // The provider is looked up for the "ServerObjectRef" entity type and "CapabilityBased"
      // profile type; with no provider registered, nothing is checked or saved.
      List<ComplianceProviderInfo> infos = this.complianceProviderRegistry.fetchComplianceProviderInfo("ServerObjectRef", "CapabilityBased");
      if (infos.isEmpty()) {
         log.warn("[forceComplianceCheck] No Compliance Provider  found");
         return Collections.emptyList();
      }
      
      /* Select the first Compliance Provider from the list. */
      ComplianceProviderInfo info = infos.get(0);
      ComplianceProvider provider =
            PBMUtils.retrieveManagedObject(
                  new URI(info.getLocation()),
                  ComplianceProvider.class, info.getProvider());
      log.trace("[forceComplianceCheck] compliance provider is : {}", provider);
      // Entities are sent to the provider in batches of COMPLIANCE_CHECK_BATCH_SIZE (default 50).
      // For example, 120 entities go out as calls of 50, 50 and 20, and each call blocks until its
      // result is ready.
      BatchArray<ServerObjectRef> batchArray =
            new BatchArray<ServerObjectRef>(entities, COMPLIANCE_CHECK_BATCH_SIZE);
      while (batchArray.hasNextBatch()) {
         ServerObjectRef[] batch = batchArray.getNextBatch();
         log.debug("Invoking checkCompliance for batch: {}", (Object) batch);
         Future<ComplianceResult[]> complianceResultFuture = new BlockingFuture<>();
         provider.checkCompliance(batch, profile, complianceResultFuture);
         ComplianceResult[] results = complianceResultFuture.get();
         // Results are collected in batch order. Each batch's array is appended whole, so a null
         // element from the provider would be carried along.
         allResults.addAll(Lists.newArrayList(results));
      }
      log.debug("[forceComplianceCheck] Saving compliance results in persistence store");
      // Saving merges each result into an existing rollup only. Entities that are not yet part of
      // a rollup are computed and returned but not stored.
      saveComplianceResults(allResults);
      return allResults;
   }

   /**
    * Saves compliance results into persistence store.
    * @param results - compliance results
    */
   private void saveComplianceResults(List<ComplianceResult> results) {
      // Each result takes and releases its VM's rollup lock separately, so a batch of results is
      // never saved atomically.
      for (ComplianceResult result : results) {
         updateModifiedCompliance(result);
      }
   }

   /**
    * Saves rollup compliance results into the persistence store, skipping
    * entities that already have one.
    * 
    * @param results the rollup compliance results
    */
   @Override
   public void saveRollupComplianceResults(List<RollupComplianceResult> results) {
      // Insert-only: an entity that already has a stored rollup with a value keeps it, and the new
      // result is ignored.
      for (RollupComplianceResult result : results) {
         VersionedObject<RollupComplianceResult> resultFromDb =
               persistenceManager.getRollupComplianceResult(result.getEntity());
         // A stored wrapper whose value is null counts as absent and is inserted over.
         if(resultFromDb != null && resultFromDb.getValue() != null) {
            log.debug("RollupComplianceResult for {} already exists", result);
         } else {
            persistenceManager.insert(result);
         }
      }
   }

   /**
    * Fetch the compliance for given entities with given profile.
    * 
    * Expected behavior is to check the compliance for all given entities. 
    * It will fetch compliance from persistence store and returns.
    * 
    * Note: Here it will just get the compliance results from persistence
    * store. If the compliance is not fetched it will not run "checkCompliance"
    * on compliance provider.
    * 
    * @param entities
    *           the entities for which compliance is needed.
    *           Can be VM, disk or datastore.
    * @param profile
    *           profileId to be matched against.
    *           Note: If null, then use the profile the entity is associated with.
    * @param future
    *           the array of resulting ComplianceResult
    */
   @Override
   public void fetchComplianceResult(ServerObjectRef[] entities,
         ProfileId profile, Future<ComplianceResult[]> future) {
      List<ComplianceResult> results = null;
      log.debug("[fetchComplianceResult] for entity : {}", (Object) entities);
      try (SimpleTimeCounter counter =
            new SimpleTimeCounter("fetchComplianceResults", log, Level.INFO)) {
         ServerObjectRef[] validEntities =
               extractValidObjects(entities, validTypesForComplianceCheck);
         if (validEntities.length == 0) {
            log.warn("[fetchComplianceResult] No valid entities found.");
            future.set(new ComplianceResult[0]);
            return;
         }
         log.debug("[fetchComplianceResult] Valid entities: {}.", (Object) validEntities);

         results = new ArrayList<ComplianceResult>(validEntities.length);
         List<ServerObjectRef> entityList = Arrays.asList(validEntities);
         // The loop runs size / batch + 1 times. With the default of 100, 250 entities give the
         // ranges [0,100), [100,200) and [200,250). An exact multiple such as 200 gives a final
         // empty range [200,200), which queryComplianceResult returns as empty.
         for (int j = 0; j < entityList.size() / FETCH_COMPLIANCE_BATCH_SIZE + 1; j++) {
            int count = j + 1;
            // The max with 0 never changes the value here, because count starts at 1.
            int fromIndex = Math.max((count - 1) * FETCH_COMPLIANCE_BATCH_SIZE, 0);
            // Clamping to the list size keeps the last subList within bounds.
            int toIndex = Math.min((count * FETCH_COMPLIANCE_BATCH_SIZE), entityList.size());
            results.addAll(queryComplianceResult(entityList.subList(fromIndex, toIndex)));
         }
         // Entities without a stored result are simply absent, so the array returned may be
         // shorter than the input and is not aligned with it.
         if (results != null && results.size() > 0) {
            log.debug("[fetchComplianceResult] return compliance result: {}", results);
            future.set(results.toArray(new ComplianceResult[0]));
         } else {
            log.info("[fetchComplianceResult] compliance result is empty or null for: {}", (Object) entities); 
            future.set(new ComplianceResult[0]);
         }
      } catch (Exception ex) {
         log.error("[fetchComplianceResult] Exception occured. Entities: {}, ComplianceResult: {}", entities, results, ex);
         ExceptionUtil.setFutureException(ex, future);
      }
   }

   /**
    * Not implemented.
    * 
    * @param entities
    *           the entities for which entity health is needed.
    * @param future
    *           the array of resulting EntityHealthStatus
    */
   @Override
   public void fetchEntityHealthStatus(ServerObjectRef[] entities,
         Future<EntityHealthStatus[]> future) {
      throw new NotImplementedException("This method is not implemented");
   }

   /**
    * Queries persistence store for the ComplianceResult of the list of entities
    * 
    * @param validEntities List of entities to fetch results for
    * @return List of ComplianceResult
    */
   private List<ComplianceResult> queryComplianceResult(List<ServerObjectRef> validEntities) {
      List<ComplianceResult> result = new ArrayList<ComplianceResult>();
      if (validEntities == null || validEntities.size() == 0) {
         return result;
      }
      log.trace("[queryComplianceResult] fetch compliance from persistence store for {}", validEntities);
      try (SimpleTimeCounter counter =
            new SimpleTimeCounter("ComplianceManagerImplOld : fetchComplianceResults from persistence store", log, Level.DEBUG)) {
         // Each entity's own result is taken from the rollup stored under that key. An entity with
         // no rollup, or with no matching entry in it, is skipped.
         for (ServerObjectRef entity : validEntities) {
            VersionedObject<RollupComplianceResult> rollupComplianceResultObject = persistenceManager.getRollupComplianceResult(entity);
            if (rollupComplianceResultObject != null) {
               ComplianceResult complianceResult = getComplianceResult(entity, rollupComplianceResultObject);
               if (complianceResult != null) {
                  result.add(complianceResult);
               }
            }
         }
      }
      log.trace("[queryComplianceResult] Result: {}", result);
      return result;
   }

   /**
    * Gets compliance result of given entity from rollup compliance result object 
    * @param entity server object reference 
    * @param rollupComplianceResultObject rollup compliance result object
    * @return compliance result
    */
   private ComplianceResult getComplianceResult(ServerObjectRef entity, VersionedObject<RollupComplianceResult> rollupComplianceResultObject) {
      // Returns the entry in the rollup whose entity equals the given one, or null when the rollup
      // has no result array or no such entry.
      RollupComplianceResult rollup = rollupComplianceResultObject.getValue();
      ComplianceResult[] complianceResults = rollup.getResult();
      if (complianceResults == null) {
         log.warn("compliance is null for {}", entity);
         return null;
      }
      for (ComplianceResult complianceResult : complianceResults) {
         if (ServerObjectRefUtils.areEquals(entity, complianceResult.getEntity())) {
            return complianceResult;
         }
      }
      log.warn("compliance is null for {}", entity);
      return null;
   }

   /**
    * Check the rollup compliance for given entities matched against respected
    * profiles.
    *
    * @param entities
    *           the list of virtual machine and its disks for which rollup
    *           compliance is needed.
    * @param future
    *           the array of resulting RollupComplianceResult
    */
   @Override
   public void checkRollupCompliance(ServerObjectRef[] entities,
         Future<RollupComplianceResult[]> future) {
      List<RollupComplianceResult> rollupCompliance = null;
      try (SimpleTimeCounter counter =
            new SimpleTimeCounter("checkRollupCompliance", log, Level.INFO)) {
         Preconditions.checkNotNull(entities, "entities is null");
         Preconditions.checkArgument((entities.length > 0), "entities length is 0");
         log.debug("[checkRollupCompliance] for entity : {}", (Object) entities);
         ServerObjectRef[] validEntities =
               extractValidObjects(entities, validTypesForRollupComplianceCheck);
         if (validEntities == null || validEntities.length == 0) {
            log.warn("[checkRollupCompliance] entity list is null or empty");
            future.set(new RollupComplianceResult[0]);
            return;
         }
         log.trace("[checkRollupCompliance] processing compliance for {}", (Object) validEntities);
         rollupCompliance = new ArrayList<RollupComplianceResult>(validEntities.length);
         // The map holds one entry per valid VM, with an empty list for a VM whose disks were not
         // returned by the query.
         Map<ServerObjectRef, List<ServerObjectRef>> vmDiskMap = getAllVirtualMachineDisks(validEntities);
         Set<ServerObjectRef> vmSet = vmDiskMap.keySet();
         if (vmSet != null && vmSet.size() > 0) {
            // The subject list holds each VM followed by its disks, so one checkCompliance call
            // covers all of them. A null profile means each entity is checked against its own
            // associated profile.
            List<ServerObjectRef> complianceSubject = new ArrayList<ServerObjectRef>();
            for (ServerObjectRef vm : vmSet) {
               complianceSubject.add(vm);
               complianceSubject.addAll(vmDiskMap.get(vm));
            }
            Future<ComplianceResult[]> complianceResultFuture = new BlockingFuture<>();
            checkCompliance(complianceSubject.toArray(new ServerObjectRef[0]), null, complianceResultFuture);
            ComplianceResult[] complianceResult = complianceResultFuture.get();
            // An empty result yields no rollups at all, rather than empty rollups per VM.
            if (complianceResult != null && complianceResult.length > 0) {
               for (ServerObjectRef vm : vmSet) {
                  List<ServerObjectRef> disk = vmDiskMap.get(vm);
                  // Each VM's rollup is built from the flat result array by matching entities. A
                  // missing disk result is logged and left out, not replaced.
                  RollupComplianceResult rc = createRollupComplianceResult(vm, disk, complianceResult);
                  rollupCompliance.add(rc);
               }
            }
         }
         log.debug("[checkRollupCompliance] Compliance result: {}", rollupCompliance);
         future.set(rollupCompliance.toArray(new RollupComplianceResult[0]));
      } catch (PBMFault | RuntimeException | InterruptedException | ExecutionException ex) {
         log.error("[checkRollupCompliance] Exception occured. Entities: {}, RollupComplianceResult: {}", entities, rollupCompliance, ex);
         ExceptionUtil.setFutureException(ex, future);
      }
   }

   /**
    * Gets all disks of given virtual machines.
    * @param refs entity references
    * @return A map where key is virtual machine and value list of its disks.
    * @throws PBMFault
    */
   private Map<ServerObjectRef, List<ServerObjectRef>> getAllVirtualMachineDisks(ServerObjectRef[] refs) throws PBMFault {
      Map<ServerObjectRef, List<ServerObjectRef>> vmDiskMap = new HashMap<ServerObjectRef, List<ServerObjectRef>>();
      try {
         // All VMs are queried together in one inventory call rather than one call per VM.
         List<ManagedObjectReference> morList = new ArrayList<ManagedObjectReference>();
         for (ServerObjectRef s : refs) {
            ManagedObjectReference vm =
                  new ManagedObjectReference(VcInventoryUtil.Type.VirtualMachine.toString(), s.getKey());
            morList.add(vm);
         }
         Map<String, List<String>> allDisksMap = vcQuery.getDiskKeysForVms(morList);
         for (ServerObjectRef sor : refs) {
            List<ServerObjectRef> diskObjectList = new ArrayList<ServerObjectRef>();
            List<String> diskList = allDisksMap.get(sor.getKey());
            if (diskList != null) {
               for (String key : diskList) {
                  ServerObjectRef diskObject = new ServerObjectRef();
                  diskObject.setKey(sor.getKey() + COLON + key);
                  diskObject.setObjectType(ServerObjectRef.ObjectType.virtualDiskId.toString());
                  diskObject.setServerUuid(sor.getServerUuid());
                  diskObjectList.add(diskObject);
               }
            } else {
               log.warn("[getAllVirtualMachineDisks] vm {} don't have any disks", sor.getKey());
            }
            vmDiskMap.put(sor, diskObjectList);
         }
         return vmDiskMap;
      } catch (Exception e) {
         PBMFault fault = new PBMFault();
         log.error("[getAllVirtualMachineDisks] query exception occured: ", e);
         fault.setMessage("Internal error occured" + " " + e.getMessage());
         throw fault;
      }
   }

   /**
    * Creates rollup compliance result of give vm and disk objects. Compliance results are got
    * from compliance result array.
    * 
    * @param vm virtual machine entity
    * @param disks disk entities
    * @param result compliance results
    * @return rollup compliance result
    */
   private RollupComplianceResult createRollupComplianceResult(ServerObjectRef vm, List<ServerObjectRef> disks, ComplianceResult[] result) {
      List<ComplianceResult> list = new ArrayList<ComplianceResult>();
      // The VM's own result is optional; a rollup can hold only disk results.
      ComplianceResult vmcompliance = getComplianceResult(result, vm);
      if (vmcompliance != null) {
         list.add(vmcompliance);
      }
      if (disks != null) {
         for (ServerObjectRef disk : disks) {
            ComplianceResult diskCompliance = getComplianceResult(result, disk);
            if (diskCompliance != null) {
               list.add(diskCompliance);
            } else {
               log.error("[createRollupComplianceResult] disk compliance not found for {}", disk);
            }
         }
      } else {
         log.error("[createRollupComplianceResult] disk entity is NULL");
      }
      RollupComplianceResult rollupResult = ComplianceResultFactory.createRollupComplianceResult(list.toArray(new ComplianceResult[0]), vm);
      return rollupResult;
   }

   /**
    * gets compliance result of given entity from compliance result array
    * @param result compliance result
    * @param entity server object reference
    * @return compliance result
    */
   private ComplianceResult getComplianceResult(ComplianceResult[] result, ServerObjectRef entity) {
      // This is a linear scan that returns the first match. The array must not be null and must
      // not contain null elements, since each element's entity is read.
      for (ComplianceResult c : result) {
         if (ServerObjectRefUtils.areEquals(c.getEntity(), entity)) {
            return c;
         }
      }
      log.error("[getComplianceResult] compliance result not found for {}", entity);
      return null;
   }

   /**
    * Fetch the rollup compliance for given list of entities.
    *
    * Expected behaviour is to fetch the rollup compliance for all given
    * entities from persistence store.
    *
    * @param entities
    *           the list of virtual machine and its disks for which rollup
    *           compliance is needed.
    * @param future
    *           the array of resulting RollupComplianceResult
    */
   @Override
   public void fetchRollupComplianceResult(ServerObjectRef[] entities,
         Future<RollupComplianceResult[]> future) {
      List<RollupComplianceResult> finalResult = null;
      try (SimpleTimeCounter counter =
            new SimpleTimeCounter("fetchRollupComplianceResult", log, Level.INFO)) {
         log.debug("[fetchRollupComplianceResult] is invoked for entities: {}", (Object) entities);
         PBMUtils.checkNullOrEmptyArgument(entities, "entity");
         ServerObjectRef[] validEntities =
            extractValidObjects(entities, validTypesForRollupComplianceCheck);
         // Only VM entities are looked up. A VM with no stored rollup is omitted, so the result
         // can be shorter than the input.
         finalResult = new ArrayList<RollupComplianceResult>(validEntities.length);
         for(ServerObjectRef ref : validEntities) {
            VersionedObject<RollupComplianceResult> rollupComplianceResult = persistenceManager.getRollupComplianceResult(ref);
            if(rollupComplianceResult != null) {
               finalResult.add(rollupComplianceResult.getValue());
            }
         }
         log.debug("[fetchRollupComplianceResult] compliance results: {}", finalResult);
         future.set(finalResult.toArray(new RollupComplianceResult[0]));
      } catch (Exception ex) {
         log.error("[fetchRollupComplianceResult] Exception occured. Entities: {}, rollupComplianceResult: {}", entities, finalResult, ex);
         ExceptionUtil.setFutureException(ex, future);
      }
   }

   /**
    * Gets the moRef for ComplianceManager
    *
    * @return moRef
    */
   @Override
   public ManagedObjectReference _getRef() {
      return moRef;
   }
   
   /**
    * Not supported by this class.
    *
    * @param future
    */
   public void queryAtomFeedQsProviderIds(Future<String[]> future) {
      // Not supported
      throw new UnsupportedOperationException();
   }

   /**
    * Updates the rollup compliance of the given entities on associating a profile with them.
    * @param entities server object references
    * @param profile profile object
    */
   public void updateComplianceOnAssociate(Collection<ServerObjectRef> entities,
         ProfileId profile) {
      log.debug("BEGIN updateRollupOnAssociate : entity {}, profile {}",
            entities, profile);
      for (ServerObjectRef entity : entities) {
         ManagedObjectReference vm = getVirtualMachineDisk(entity);
         String disk = getDiskKey(entity);
         updateRollupOnAssociateInt(profile, vm, disk);
      }
      log.debug("DONE updateRollupOnAssociate");
   }

   /**
    * Updates rollup compliance for vm on dissociation of profile from it.
    * @param vm managed object reference
    * @param deletedVmEntities entities of the vm whose compliance is removed
    */
   private void updateRollupOnDissociate(
      ManagedObjectReference vm, List<ServerObjectRef> deletedVmEntities) {
      log.debug("updateRollupOnDissociate : deleted entities {}",
            deletedVmEntities);
      updateRollupOnDissociateInt(vm, deletedVmEntities);
      log.debug("DONE updateRollupOnDissociate");
   }

   /**
    * Clears the compliance status of given entity
    * @param entities server object reference
    * @param profile profile object
    */
   @Override
   public void clearComplianceStatus(List<ServerObjectRef> entities,
         ProfileId profile) {
      if (entities == null || entities.size() == 0) {
         log.warn("Cannot clearComplianceStatus of a NULL or empty entities");
         return;
      }
      log.debug("BEGIN clearComplianceStatus: entities = {}  Profile = {}", entities, profile);
      try {
         // Entities are grouped by VM key so each VM's rollup is read, filtered and written once,
         // under its lock. A disk key "vm-42:2000" is grouped under "vm-42".
         Map<String, List<ServerObjectRef>> vmEntityMap = new HashMap<String,List<ServerObjectRef>>();
         for (ServerObjectRef entity : entities) {
            String vmMoref = null;
            if(ServerObjectRef.ObjectType.virtualDiskId.toString().equals(entity.getObjectType())) {
               vmMoref = entity.getKey().split(COLON)[0];
            } else {
               vmMoref = entity.getKey();
            }
            List<ServerObjectRef> vmEntities = vmEntityMap.get(vmMoref);
            if(vmEntities == null) {
               vmEntities = new ArrayList<ServerObjectRef>();
               vmEntityMap.put(vmMoref, vmEntities);
            }
            vmEntities.add(entity);
         }
         for(Map.Entry<String, List<ServerObjectRef>> entry : vmEntityMap.entrySet()) {
            // The first entity of the group is enough to derive the VM reference, because every
            // entity in the group shares the VM key.
            ManagedObjectReference vm = getVirtualMachineDisk(entry.getValue().get(0));          
            // The lock guards the whole read-modify-write of this VM's rollup so that concurrent
            // associate, recompute or unknown marking for the same VM cannot overwrite it.
            rollupLock.lock(vm.hashCode());
            try {
               updateRollupOnDissociate(vm, entry.getValue());
            } finally {
               rollupLock.unlock(vm.hashCode());
            }
         }
      } catch (Exception e) {
         log.error("clearComplianceStatus: Exception: ", e);
      }
      log.debug("DONE clearComplianceStatus: entity = {} Profile = {}", entities, profile);
   }
   
   /**
    * Associate profile with a given entity
    * @param profile profile object
    * @param vm managed object reference
    * @param disk disk key, or null for the vm itself
    */
   private void updateRollupOnAssociateInt(ProfileId profile, ManagedObjectReference vm, String disk) {
      if (vm == null) {
         log.warn("vm is null for profile {}", profile);
         return;
      }
      ComplianceResult newCompliance;
      // A null disk key means the association targets the VM itself, not one of its disks.
      if (disk == null) {
         // Compliance is computed before the lock is taken, because that check saves its results
         // through updateModifiedCompliance, which takes the same striped lock for this VM. It
         // also keeps the provider call outside the critical section.
         newCompliance = updateComplianceForVmOnAssociate(vm, profile);
      } else {
         newCompliance =
               updateComplianceForDiskOnAssociate(vm, disk, profile);
      }
      rollupLock.lock(vm.hashCode());
      try (SimpleTimeCounter counter =
            new SimpleTimeCounter("updateRollupOnAssociateInt", log, Level.DEBUG)) {
         // On association a missing rollup is created in memory (empty results), so the first
         // associated entity for a VM creates its stored rollup.
         RollupComplianceResult rollup = getRollupComplianceResult(vm, true);
         if(newCompliance != null) {
            boolean modified = modifyRollupOnNewCompliance(rollup, newCompliance, true);
            if (modified) {
               updateRollupComplianceResult(rollup);
            }
         } else {
            log.warn("[updateRollupOnAssociateInt] Unable to calculate compliance for profile Id: '{}'  VM: '{}'  Disk: '{}'",
                  profile, vm, (disk != null ? disk : "<null>"));
         }
      } finally {
         rollupLock.unlock(vm.hashCode());
      }
   }
   
   /**
    * Clears compliance status of vm on dissociation of profile from it.
    * @param vm managed object reference
    * @param deletedVmEntities entities of the vm whose compliance is removed
    */
   private void updateRollupOnDissociateInt
      (ManagedObjectReference vm, List<ServerObjectRef> deletedVmEntities) {
      if (vm == null) {
         log.warn("vm is null.");
         return;
      }
      try (SimpleTimeCounter counter =
            new SimpleTimeCounter("updateRollupOnDissociateInt", log, Level.DEBUG)) {
         // No rollup is created on dissociation; a VM without one is left untouched.
         RollupComplianceResult rollup = getRollupComplianceResult(vm, false);
         if (rollup == null) {
            log.error("[updateRollupOnDissociateInt] rollup compliance is NULL");
            return;
         }
         log.debug("[updateRollupOnDissociateInt] rollup compliance is {}", rollup);
         ComplianceResult[] complianceResults = rollup.getResult();
         if(complianceResults != null) {
            List<ComplianceResult> newComplianceResults = new ArrayList<ComplianceResult>();
            for (ComplianceResult complianceResult : complianceResults) {
               boolean found = false;
               // Entries are removed by entity equality, which covers both the VM's own entry and
               // disk entries in one pass.
               for(ServerObjectRef entity : deletedVmEntities) {
                  if (ServerObjectRefUtils.areEquals(complianceResult.getEntity(), entity)) {
                     found = true;
                     break;
                  }
               }
               if(!found) {
                  newComplianceResults.add(complianceResult);
               }
            }
            rollup.setResult(newComplianceResults.toArray(new ComplianceResult[0]));
            log.debug("[updateRollupOnDissociateInt] Rollup updated with removed compliance result {} ", rollup);
            // When every entry was removed the results array is empty, and the update deletes the
            // stored rollup.
            updateRollupComplianceResult(rollup);
         }
      }
   }

   /**
    * Gets the rollup compliance for given entity
    * @param vm managed object reference
    * @param create true for creating result with default value
    * @return compliance result
    */
   private RollupComplianceResult getRollupComplianceResult(ManagedObjectReference vm, boolean create) {
      ServerObjectRef entity = getServerObjectRef(vm);
      VersionedObject<RollupComplianceResult> result =
            persistenceManager.getRollupComplianceResult(entity);
      // With create set, a missing rollup yields a fresh default with an empty result array; this
      // is never persisted here. Without create, null is returned.
      if(result == null && create) {
         RollupComplianceResult rollup = ComplianceResultFactory.createDefaultRollupComplianceResult(entity);
         rollup.setResult(new ComplianceResult[0]);
         return rollup;
      } else if(result == null) {
         log.warn("result is null for {}", vm);
         return null;
      }
      return result.getValue();
   }
   
   /**
    * Updates compliance of vm on associating a profile to it.
    * @param vm managed object reference
    * @param profile profile object
    */
   private ComplianceResult updateComplianceForVmOnAssociate(ManagedObjectReference vm, ProfileId profile) {
      ServerObjectRef ref = getServerObjectRef(vm);
      return updateComplianceResultOnAssociate(ref, profile);
   }
   
   /**
    * Updates compliance of disk on associating profile to it.
    * @param vm managed object reference
    * @param diskKey disk key
    * @param profile profile object
    */
   private ComplianceResult updateComplianceForDiskOnAssociate(ManagedObjectReference vm, String diskKey, ProfileId profile) {
      ServerObjectRef ref = getServerObjectRef(vm, diskKey);
      return updateComplianceResultOnAssociate(ref, profile);
   }

   /**
    * Gets compliance result of given entity on associating profile to it.
    * @param entity server object reference
    * @param profile profile object
    * @return compliance result
    */
   private ComplianceResult updateComplianceResultOnAssociate(
         ServerObjectRef entity, ProfileId profile) {
      List<ComplianceResult> compliance = null;
      try {
         log.debug("[updateComplianceResultOnAssociate] Checking compliance for entity: {}", entity);
         // A check of one entity should give exactly one result. Zero results (no provider, or a
         // failure logged above) or any other count give null, and the caller then skips the
         // rollup update.
         compliance = forceComplianceCheck(new ServerObjectRef[] {entity}, profile);
      } catch (Exception e) {
         log.error("[updateComplianceResultOnAssociate] Exception while updating compliance result for entity: {}, profileID: {}", entity, profile, e);
      }
      if (compliance != null && compliance.size() == 1) {
         log.debug("[updateComplianceResultOnAssociate] return compliance result: {}", compliance);
         return compliance.get(0);
      }
      log.warn("[updateComplianceResultOnAssociate] return NULL compliance for entity: {}, profileID: {}", entity, profile);
      return null;
   }

   /**
    * Modifies rollup with respect to the new compliance.
    * @param rollup
    *           rollup compliance
    * @param newCompliance
    *           new compliance
    */
   private static boolean modifyRollupOnNewCompliance(RollupComplianceResult rollup,
         ComplianceResult newCompliance, boolean isAssociation) {
      // The disk key here is the full entity key "vmKey:diskKey", which is the same form that
      // findRollupResultIndex compares against. A null value means "look for the VM slot".
      String diskKey = null;
      if (isVirtualDiskCompliance(newCompliance)) {
         diskKey = newCompliance.getEntity().getKey();
         log.debug("[modifyRollupOnNewCompliance] found disk key {}", diskKey);
      }
      int resultIndex = findRollupResultIndex(rollup, diskKey);
      ComplianceResult[] oldArray = rollup.getResult();
      // The behavior depends on the mode. On association an existing slot is always overwritten.
      // On a plain recompute it is overwritten only when both profiles are set, their ids match,
      // and the stored result is not already a mismatch, so a mismatch stays until a new
      // association happens.
      if (resultIndex >= 0) {
         boolean profileNotNull =
               oldArray[resultIndex].getProfile() != null &&
                     newCompliance.getProfile() != null;
         if ((isAssociation) ||
               (profileNotNull &&
                     (oldArray[resultIndex].getProfile().getUniqueId().equals(
                           newCompliance.getProfile().getUniqueId()))
                     && (!oldArray[resultIndex].isMismatch()))) {
            // This mutates the array held by the rollup in place; the caller must persist the
            // rollup for the change to stick.
            oldArray[resultIndex] = newCompliance;
            log.debug("[modifyRollupOnNewCompliance] Compliance updated.");
            return true;
         } else {
            log
                  .debug("[modifyRollupOnNewCompliance] no profile matched or the old compliance is a mismatch.");
         }
         return false;
      } else {
         // A recompute for an entity with no slot in the rollup is dropped, so only association
         // can add a new VM or disk to a rollup.
         if (!isAssociation) {
            log
                  .debug("[modifyRollupOnNewCompliance] Didn't find a matching "
                        + " entry in the array of status results.");
            return false;
         }
         // The array grows by one. For example, a rollup holding [vm, vm:2000] becomes [vm,
         // vm:2000, vm:2001] when disk vm:2001 is associated.
         ComplianceResult[] newArray =
               new ComplianceResult[oldArray.length + 1];
         System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
         newArray[oldArray.length] = newCompliance;
         rollup.setResult(newArray);
         return true;
      }
   }

   /**
    * Checks if the compliance result is of type virtual disk.
    * 
    * @param compliance ComplianceResult
    * @return True if the compliance result is of type virtual disk. Else false.
    */
   private static boolean isVirtualDiskCompliance(ComplianceResult compliance) {
      return compliance.getEntity().getObjectType()
            .equals(ServerObjectRef.ObjectType.virtualDiskId.toString());
   }

   /**
    * Updates modified compliance in rollup compliance.
    * @param newCompliance compliance result of entity whose compliance is modified
    */
   private void updateModifiedCompliance(
         ComplianceResult newCompliance) {
      ManagedObjectReference vm = getVirtualMachineDisk(newCompliance.getEntity());
      // getVirtualMachineDisk returns null for types other than VM or disk and for disk keys
      // without a colon, so this line assumes a VM or a well-formed disk entity.
      if (vm.getValue() == null) {
         log.warn("vm key is null for {}", newCompliance);
         return;
      }
      
      rollupLock.lock(vm.hashCode());
      try {
         // Only existing rollups are updated here, and false means a missing one is not created.
         RollupComplianceResult rollup = getRollupComplianceResult(vm, false);
         if (rollup == null) {
            log.debug("[updateModifiedCompliance] no rollup compliance found for {}, returning.", vm);
            return;
         }
         boolean modified = modifyRollupOnNewCompliance(rollup, newCompliance, false);
         if (modified) {
            log.debug("[updateModifiedCompliance] updating rollup compliance: {}", rollup);
            updateRollupComplianceResult(rollup);
         }
      } finally {
         rollupLock.unlock(vm.hashCode());
      }
   }

   /**
    * Stores the rollup compliance in the persistence store, deleting it when
    * it has no compliance results left.
    * @param rollup rollup compliance result
    */
   private void updateRollupComplianceResult(
         RollupComplianceResult rollup) {
      // The rollup is re-read from the store so the decision between insert, update and delete is
      // based on what is persisted now, not on the in-memory copy.
      String rollupComplianceResultId = rollup.getEntity().getKey();
      VersionedObject<RollupComplianceResult> rollupComplianceResult =
            persistenceManager.getRollupComplianceResult(rollup.getEntity());
      try {
         // An empty result set removes the stored rollup; a rollup that was never stored needs
         // nothing.
         if (rollup.getResult().length == 0) {
            log.debug("[updateRollupComplianceResult] delete RollupComplianceResult with id {}", rollupComplianceResultId);
            if(rollupComplianceResult != null) {
               persistenceManager.delete(rollupComplianceResult);
            }
         } else {
            ComplianceResult[] complianceResults = rollup.getResult();
            ServerObjectRef entity = rollup.getEntity();
            // The update path stores a freshly built rollup from the same results and entity. The
            // insert path stores the given object directly.
            RollupComplianceResult rc =
               ComplianceResultFactory.createRollupComplianceResult(
                  complianceResults, entity);
            log.debug("[updateRollupComplianceResult] update RollupComplianceResult with id {}", rollupComplianceResultId);
            if(rollupComplianceResult == null) {
               log.debug("Inserting rollupComplianceResult in persistence store");
               persistenceManager.insert(rollup);
            } else {
               log.debug("Updating rollupComplianceResult in peristence store");
               rollupComplianceResult.setValue(rc);
               persistenceManager.update(rollupComplianceResult);
            }
         }
      } catch (Exception e) {
         log.error("ComplianceManager:updateRollupComplianceResult:exception : ", e);
      }
   }

   /**
    * Gets server object reference of given managed object reference
    * @param vm managed object reference
    * @return server object reference
    */
   private ServerObjectRef getServerObjectRef(ManagedObjectReference vm) {
      ServerObjectRef entity = new ServerObjectRef();
      entity.setKey(vm.getValue());
      entity.setObjectType(vm.getType());
      entity.setServerUuid(vm.getServerGuid());
      return entity;
   }
   
   /**
    * Gets server object reference of given vm managed object reference and disk key
    * @param vm managed object reference
    * @param disKey disk key
    * @return server object reference
    */
   private ServerObjectRef getServerObjectRef(ManagedObjectReference vm, String disKey) {
      ServerObjectRef entity = new ServerObjectRef();
      entity.setKey(vm.getValue() + COLON + disKey);
      entity.setObjectType(ServerObjectRef.ObjectType.virtualDiskId.toString());
      entity.setServerUuid(vm.getServerGuid());
      return entity;
   }

   /**
    * Finds rollup result index of given disk key.
    * 
    * @param diskKey
    *           disk key
    * @return rollup result index
    */
   private static int findRollupResultIndex(RollupComplianceResult rollup, String diskKey) {
      boolean diskCompliance = (diskKey != null);
      ComplianceResult[] complianceResults = rollup.getResult();
      if (complianceResults != null) {
         for (int i = 0; i < complianceResults.length; ++i) {
            ComplianceResult oldCompliance = complianceResults[i];
            // A VM result never matches a disk lookup and a disk result never matches a VM lookup,
            // even when the keys share a prefix.
            if (isVirtualDiskCompliance(oldCompliance) == diskCompliance) {
               if (!diskCompliance) {
                  // Hit a compliance with virtual machine.
                  return i;
               }
               String oldDisk = oldCompliance.getEntity().getKey();
               if (oldDisk != null && oldDisk.equals(diskKey)) {
                  // Hit a compliance the same disk.
                  return i;
               }
            }
         }
      }
      // Haven't hit what we are looking for.
      return -1;
   }

   /**
    * Gets managed object reference of vm corresponding to given entity.
    * @param entity server object reference
    * @return virtual machine managed object reference
    */
   private ManagedObjectReference getVirtualMachineDisk(ServerObjectRef entity) {
      // The object type must be non-null, or equals throws.
      String objectType = entity.getObjectType();
      // A VM maps to itself. A disk "vm-42:2000" maps to VM "vm-42", split on the first colon.
      // Anything else, including a disk key without a colon, returns null.
      if (objectType.equals(ServerObjectRef.ObjectType.virtualMachine.toString())) {
         return new ManagedObjectReference(entity.getObjectType(), 
               entity.getKey(), entity.getServerUuid());
      } else if (objectType.equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
         String key = entity.getKey();
         int index = key.indexOf(COLON);
         if (index != -1) {
            String vmId = key.substring(0, index);
            return new ManagedObjectReference(ServerObjectRef.ObjectType.virtualMachine.toString(),
                  vmId, entity.getServerUuid());
         }
      }
      return null;
   }

   /**
    * Gets disk key of virtual machine disk entity.
    * @param entity server object reference
    * @return disk key
    */
   private static String getDiskKey(ServerObjectRef entity) {
      // This returns the part after the first colon, for example "2000" from "vm-42:2000". A VM
      // entity, or a disk key without a colon, gives null, which updateRollupOnAssociateInt treats
      // as the VM itself.
      if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
         String key = entity.getKey();
         int index = key.indexOf(COLON);
         if (index != -1) {
            return key.substring(index + 1, key.length());
         }
      }
      return null;
   }

   /**
    * Update the compliance for given profile IDs and mark it as
    * OutOfDate.
    * @param profileIds array of profile Id's
    * @throws InvalidArgument, ProfileStorageFault
    */
   @Override
   public void updateOutOfDateComplianceResults(ProfileId[] profileIds)
         throws InvalidArgument, ProfileStorageFault {
      // Profiles are processed one by one, and the first failure stops the loop with earlier
      // profiles already marked.
      for (ProfileId id : profileIds) {
         updateOutOfDateComplianceResults(id);
      }
   }

   /**
    * Update the compliance for given profile ID and mark it as
    * OutOfDate.
    * @param profileId profile Id
    * @throws InvalidArgument, ProfileStorageFault
    */
   @Override
   public void updateOutOfDateComplianceResults(ProfileId profileId)
         throws InvalidArgument, ProfileStorageFault {
      try {
         List<ComplianceResult> complianceResults =
               persistenceManager.getComplianceResultsByProfileId(profileId.getUniqueId());
         for (ComplianceResult complianceResult : complianceResults) {
            // Stored results for the profile are marked as mismatch and outOfDate. Because they
            // are now mismatches, later recomputes through modifyRollupOnNewCompliance will not
            // overwrite them; only a new association replaces them.
            complianceResult.setMismatch(true);
            complianceResult.setComplianceStatus(ComplianceResult.ComplianceStatus.outOfDate.name());
         }
         saveComplianceResults(complianceResults);
      } catch (Exception e) {
         ProfileStorageFault fault = new ProfileStorageFault();
         fault.setMessage("Internal error: " + e.getMessage());
         throw fault;
      }      
   }
   /**
    * Obtains a list of allowed object references.
    *
    * @param source    main set of object references, some of which can be
    *                  omitted in the result.
    * @param allowedTypes
    *                  object types to keep.
    *
    * @return reduced array of object references.
    */
   private ServerObjectRef[] extractValidObjects(ServerObjectRef[] source,
         Set<String> allowedTypes) {
      return ComplianceUtil.getValidObjectsForCompliance(source, allowedTypes);
   }

   /**
    * @param datastoreQsId datastore QS id
    */
   @Override
   public void datastoreTagChangeAction(String datastoreQsId) {
      log.debug("[datastoreTagChangeAction] Starting datastore compute compliance for datastore: {}", datastoreQsId);
      datastoreEntitiesComplianceComputer.computeCompliance(datastoreQsId, this);
   }

   /**
    * Re-starts the computing of the compliance for the entities from all datastores.
    */
   public void restartComputeCompliance() {
      log.debug("[restartComputeCompliance] Starting datastore compute compliance...");
      datastoreEntitiesComplianceComputer.restartComputeCompliance(this);
      log.debug("[restartComputeCompliance] Completed datastore compute compliance.");
   }

   /**
    * Will be called when a object has compliance computed and its compliance values need
    * to be computed again.
    * @param entities entities whose compliance value needs to be computed
    */
   @Override
   public void invokeCheckCompliance(ServerObjectRef[] entities) {

      // An empty array returns without any call. Results are only logged here and nothing is
      // returned or thrown.
      if (entities.length == 0) {
         return;
      }
      Future<ComplianceResult[]> future = new BlockingFuture<>();
      try {
         checkCompliance(entities, null, future);

         ComplianceResult[] cmplResults = future.get();

         for (ComplianceResult cmplResult : cmplResults) {
            log.debug ("ObjectType {} with key {} is {}",
                  cmplResult.entity.getObjectType(),
                  cmplResult.entity.getKey(),
                  cmplResult.getComplianceStatus());
         }
         log.info("CheckCompliance completed succesfully");

      } catch (InterruptedException e) {
         if (log.isDebugEnabled()) {
            log.debug("CheckCompliance for entities was interrupted for the following entities", e);
            for (ServerObjectRef entity : entities) {
               log.debug(ServerObjectRef.class.getSimpleName() + ":  " + entity);
            }
         }
      } catch (Exception e) {
         log.error("CheckCompliance for following entities failed: ", e);
         for (ServerObjectRef entity : entities) {
            log.error("ServerObjectRef: {}", entity);
         }
      }
   }
   
   /**
    * Process the Compliance Alarm by running computeCompliance on datastore.
    * @param containerId datastore container id.
    */
   public void processComplianceAlarm(String containerId) {
      log.info("[processComplianceAlarm] containerId: {}", containerId);
      String datastoreMoId =
            vcQuery.getContainerDatastoreId(containerId);
      // A container that does not resolve to a datastore id gives null, which computeCompliance
      // ignores.
      computeCompliance(datastoreMoId);
   }

   /**
    * Gets datastore entities and checks its compliance and save compliance into persistence store.
    * @param datastoreId datastoreId for datastore QS ID.
    */
   @Override
   public void computeCompliance(String datastoreId) {
      // A null id is ignored, so an unresolved alarm container results in no work.
      if (datastoreId == null) {
         return;
      }
      datastoreEntitiesComplianceComputer.computeCompliance(datastoreId, this);
   }

   /**
    * Saves Unknown compliance for the give entity and profile
    * @param entity - ServerObjectRef
    * @param profile - ProfileId
    */
   @Override
   public void markUnknownComplianceIfNeeded(ServerObjectRef entity,
         ProfileId profile) {
      ManagedObjectReference vm = getVirtualMachineDisk(entity);
      // The lock is keyed by the VM reference's hashCode, so disks of one VM share the lock with
      // the VM itself. The entity must be a VM or a "vm:disk" key; any other type makes
      // getVirtualMachineDisk return null.
      rollupLock.lock(vm.hashCode());
      try {
         // The stored rollup is looked up by the given entity, not by the VM reference built
         // above. The unknown result is merged into the existing value in place, and then the same
         // versioned object is written back.
         VersionedObject<RollupComplianceResult> rollupComplianceResult =
               persistenceManager.getRollupComplianceResult(entity);
         ServerObjectRef vmEntityRef = getServerObjectRef(vm);
         ComplianceResult unknownComplianceResult = ComplianceResultFactory.createComplianceResult(entity, profile, ComplianceResult.ComplianceStatus.unknown);
         if (rollupComplianceResult != null) {
            boolean isModified = modifyRollupWithUnknownCompliance(rollupComplianceResult.getValue(), unknownComplianceResult);
            if (isModified) {
               log.debug("Updating existing RollupCompliance entry with Unknown compliance for entity {}", entity);
               persistenceManager.update(rollupComplianceResult); 
            }
         } else {
            // This is the first entry for the VM. The new rollup holds only the unknown result and
            // is keyed by the VM reference, not by the disk.
            RollupComplianceResult rollup =
                  ComplianceResultFactory.createRollupComplianceResult(
                        new ComplianceResult[] { unknownComplianceResult },
                        vmEntityRef);
            log.debug("No RollupCompliance entry found for entity {}, so creating an entry with unknown compliance.", entity);
            persistenceManager.insert(rollup);
         }
      } finally {
         rollupLock.unlock(vm.hashCode());
      }
   }

   /**
    *  Method is not supported by this class.
    */
   @Override
   public void markUnknownComplianceIfNeeded(List<ServerObjectRef> entity,
         ProfileId profile) {
      log.error("unimplemented method[markUnknownComplianceIfNeeded(List<ServerObjectRef> , ProfileId)]"
            + " of deprecated class[ComplianceManagerImplOld] called.");
      // This class is kept only for the single-entity variant; the list variant always throws, and
      // the anonymous subclass fixes the message that callers see.
      throw new RuntimeException() {
         @Override
         public String getMessage() {
            return "Deprecated class ComplianceManagerImplOld called";
         }
      };
   }

   /**
    * Saves unknown compliance in rollup compliance. It returns true if the unknown compliance is saved
    * else false.
    * @param rollup - RollupComplianceResult
    * @param unknownCompliance - ComplianceResult
    * @return true if modified else false
    */
   private boolean modifyRollupWithUnknownCompliance(
         RollupComplianceResult rollup, ComplianceResult unknownCompliance) {
      String diskKey = null;
      if (isVirtualDiskCompliance(unknownCompliance)) {
         diskKey = unknownCompliance.getEntity().getKey();
         log.debug("[modifyRollupWithUnknownCompliance] found disk key {}",
               diskKey);
      }
      int resultIndex = findRollupResultIndex(rollup, diskKey);
      ComplianceResult[] oldArray = rollup.getResult();
      // An existing entry is replaced by the unknown result only when both profiles are set and
      // their ids differ. A matching profile, or a missing profile on either side, leaves the
      // stored result alone and returns false.
      if (resultIndex >= 0) {
         if((oldArray[resultIndex].getProfile() != null
               && unknownCompliance.getProfile() != null)
               && (!oldArray[resultIndex].getProfile().getUniqueId().equals(
                     unknownCompliance.getProfile().getUniqueId()))) {
            oldArray[resultIndex] = unknownCompliance;
            log
                  .debug("[modifyRollupWithUnknownCompliance] profile not matched so updating compliance to unknown.");
            return true;
         } else {
            log
                  .debug(
                        "[modifyRollupWithUnknownCompliance] profile {} for entity {} is same so not marking compliance"
                        + " as unknown.", unknownCompliance.getProfile(), unknownCompliance.getEntity());
         }
         return false;
      } else {
         // No entry exists yet for this VM or disk, so the unknown result is appended. This always
         // returns true so the caller persists the change.
         ComplianceResult[] newArray =
               new ComplianceResult[oldArray.length + 1];
         System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
         newArray[oldArray.length] = unknownCompliance;
         rollup.setResult(newArray);
         return true;
      }
   }

   /**
    * Method gives list of entities whose rolled up compliance is same as the given compliance status.
    * 
    * @param complianceStatus String
    * @return collection of matching entities
    */
   public Collection<ServerObjectRef> getEntitiesByRollupStatus(String complianceStatus)
         throws Exception {
      log.info("Input compliance status: {}", complianceStatus);
      VmodlAssertions.assertNotNull(complianceStatus, "complianceStatus");
      // valueOf throws IllegalArgumentException for an unknown status name; the query callers
      // catch it and turn it into InvalidArgument.
      ComplianceResult.ComplianceStatus.valueOf(complianceStatus);
      VmodlAssertions.assertNotNull(persistenceManager, "persistenceManager");
      log.trace("Querying for RollupComplianceResult from persistence manager");
      Map<String,ServerObjectRef> entityIdToEntityMap = new HashMap<String, ServerObjectRef>();
      List<VersionedObject<RollupComplianceResult>>
            rollupVoList =
                  PersistenceManagerHelper.getAllResultsUsingIterator(
                        persistenceManager.getAllRollupComplianceResultIterator());
      // A failure on one rollup is logged and ends the scan, and the matches found so far are
      // still returned.
      try {
         VmodlAssertions.assertNotNull(rollupVoList, "rollupVoList");
         for (VersionedObject<RollupComplianceResult> rollupVo : rollupVoList) {
            VmodlAssertions.assertNotNull(rollupVo, "rollupVo");
            RollupComplianceResult rollup = rollupVo.getValue();
            VmodlAssertions.assertNotNull(rollup, "rollup");
            log.trace("RollupComplianceResult = {}", rollup.toString());
            if (complianceStatus.equals(rollup.getOverallComplianceStatus())) {
               // Matches are keyed by entity key, so duplicates in the store collapse to one entry
               // and the last one wins.
               entityIdToEntityMap.put(rollup.getEntity().getKey(), rollup.getEntity());
            }
         }
      } catch (Exception e) {
         log.error("No Result found", e);
      }
      Collection<ServerObjectRef> entities = entityIdToEntityMap.values();
      log.debug("Matched rollup entities = {}", entities);
      return entities;
   }

   /**
    * Gets list of entities that are OutOfDate
    * 
    * @param future - list of entities
    */
   public void queryOutOfDateEntities(Future<ServerObjectRef[]> future) {
      queryByRollupComplianceStatus(ComplianceResult.ComplianceStatus.outOfDate.name(), future);
   }
   
   /**
    * Gets list of entities whose rolled up compliance is same as the given compliance status.
    * Creates an array dynamically with the entities and returns it.
    *
    * @param complianceStatus
    * @param future entities that match the compliance status.
    * @throws InvalidArgument
    */
   @SuppressWarnings({ "rawtypes", "unchecked" })
   public void queryByRollupComplianceStatus(String complianceStatus,
         Future<com.vmware.vim.binding.pbm.ServerObjectRef[]> future) throws InvalidArgument {
      try (SimpleTimeCounter counter =
            new SimpleTimeCounter("queryByRollupComplianceStatus", log, Level.INFO)) {
         Collection<com.vmware.vim.binding.pbm.ServerObjectRef> entities = getEntitiesByRollupStatus(complianceStatus);
         // The returned collection is a view of the map values, so it is converted to an array
         // here before the future is set.
         com.vmware.vim.binding.pbm.ServerObjectRef[] result = entities.toArray(new ServerObjectRef[entities.size()]);
         future.set(result);
      } catch (IllegalArgumentException ex) {
         log.error("complianceStatus is invalid, complianceStatus: {}", complianceStatus, ex);
         future.setException(ExceptionUtil.createInvalidArgumentException("complianceStatus is invalid",
               "complianceStatus"));
      } catch (Exception e) {
         log.error("Failed to fetch all ComplianceResults : ", e);
         ExceptionUtil.setFutureException(e, future);
      }
   }

   /**
    * Backend method to query by compliance state
    * 
    * @param complianceStatus
    * @param future
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public void queryByRollupComplianceStatusEx(String complianceStatus,
            Future<RollupComplianceResult[]> future) {
      try (SimpleTimeCounter counter =
            new SimpleTimeCounter("queryByRollupComplianceStatusEx", log,
                  Level.INFO)) {
         Collection<RollupComplianceResult> rollupList =
               getRollupByStatus(complianceStatus);
         future.set(rollupList.toArray(new RollupComplianceResult[rollupList
               .size()]));
      } catch (IllegalArgumentException ex) {
         log.error("complianceStatus is invalid, complianceStatus: {}", complianceStatus, ex);
         future.setException(ExceptionUtil.createInvalidArgumentException("complianceStatus is invalid",
               "complianceStatus"));
      } catch (Exception e) {
         log.error("Failed to fetch all RollupComplianceResults for {}: ", complianceStatus, e);
         // Vmodl runtime faults are passed through with their own class; any other failure is
         // reported as PBMFault.
         ExceptionUtil.setFutureException(e, future, (e instanceof RuntimeFault) ? e.getClass() : PBMFault.class);
      }
   }

   /**
    * Method gives list of RollupComplianceResults whose compliance is same as the given compliance status.
    * 
    * @param complianceStatus to search rollupCompliance result for
    * @return Collection of RollupComplianceResults
    * @throws Exception 
    */
   private Collection<RollupComplianceResult> getRollupByStatus(
            String complianceStatus) throws Exception {
      log.info("Input compliance status: {}", complianceStatus);
      VmodlAssertions.assertNotNull(complianceStatus, "complianceStatus");
      // This throws IllegalArgumentException for an unknown status, which
      // queryByRollupComplianceStatusEx maps to InvalidArgument.
      ComplianceResult.ComplianceStatus.valueOf(complianceStatus);
      VmodlAssertions.assertNotNull(persistenceManager, "persistenceManager");
      log.trace("Querying for RollupComplianceResult from persistence manager");
      Map<String, RollupComplianceResult> entityToRollupMap = new HashMap<String, RollupComplianceResult>();
      List<VersionedObject<RollupComplianceResult>> rollupVoList =
               PersistenceManagerHelper
                        .getAllResultsUsingIterator(persistenceManager
                                 .getAllRollupComplianceResultIterator());
      try {
         VmodlAssertions.assertNotNull(rollupVoList, "rollupVoList");
         for (VersionedObject<RollupComplianceResult> rollupVo : rollupVoList) {
            VmodlAssertions.assertNotNull(rollupVo, "rollupVo");
            RollupComplianceResult rollup = rollupVo.getValue();
            VmodlAssertions.assertNotNull(rollup, "rollup");
            log.trace("RollupComplianceResult = {}", rollup.toString());
            if (complianceStatus.equals(rollup.getOverallComplianceStatus())) {
               entityToRollupMap.put(rollup.getEntity().getKey(), rollup);
            }
         }
      } catch (Exception e) {
         log.error("No results found: ", e);
      }
      Collection<RollupComplianceResult> result = entityToRollupMap.values();
      log.debug("Matched RollupComplianceResults = {}", result);
      return result;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void update(Observable observable, Object containerId) {
      // The observed argument is taken as the alarm's container id and must not be null. It is
      // resolved to a datastore id before compliance is computed.
      processComplianceAlarm(containerId.toString());
   }

   /**
    * Gets the compliance results with the given compliance status,
    * optionally limited to the given profile.
    */
   @SuppressWarnings({ "rawtypes", "unchecked" })
   public void queryByComplianceStatus(String complianceStatus,
         ProfileId profileId, Future<ComplianceResult[]> future) {
      log.debug("Input compliance status = {}, ProfileId Id = {}", complianceStatus, profileId);
      try (SimpleTimeCounter counter =
            new SimpleTimeCounter("queryByComplianceStatus", log, Level.INFO)) {
         if (complianceStatus == null) {
            throw ExceptionUtil.createInvalidArgumentException("complianceStatus is null",
                  "complianceStatus");
         }
         try {
            // Any failure to parse the status, not only IllegalArgumentException, is reported as
            // an invalid argument.
            Enum.valueOf(ComplianceResult.ComplianceStatus.class, complianceStatus);
         } catch (Exception ex) {
            throw ExceptionUtil.createInvalidArgumentException("complianceStatus is invalid",
                  "complianceStatus");
         }
         // The profile is checked only for existence; when it is absent or unreadable, the call
         // fails with InvalidArgument rather than returning an empty answer.
         if (profileId != null) {
            VersionedObject<CapabilityBasedProfile> profileVersionObject = null;
            try {
               profileVersionObject = persistenceManager.getCapabilityBasedProfile(profileId);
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
         Preconditions.checkArgument((persistenceManager != null), "persistenceManager is null");
         log.trace("Querying for RollupComplianceResult from persistence manager");
         Map<String,ComplianceResult> entityIdToComplianceMap = new HashMap<String, ComplianceResult>();
         List<VersionedObject<RollupComplianceResult>>
               results = PersistenceManagerHelper.getAllResultsUsingIterator(
                     persistenceManager.getAllRollupComplianceResultIterator());
         Preconditions.checkArgument((results != null), "getAllRollupComplianceResult returned null");
         for (VersionedObject<RollupComplianceResult> rollupComplianceResultObject : results) {
            Preconditions.checkNotNull(rollupComplianceResultObject, "rollupComplianceResultObject is null");
            RollupComplianceResult rollup = rollupComplianceResultObject.getValue();
            Preconditions.checkNotNull(rollup, "RollupComplianceResult is null");
            ComplianceResult[] complianceResults = rollup.getResult();
            if (complianceResults == null) {
               continue;
            }
            for (ComplianceResult complianceResult : complianceResults) {
               ProfileId profileIdVm = complianceResult.getProfile();
               log.trace("complianceResult = {}", complianceResult);
               // Results without a profile never match. A null profileId matches every profile,
               // and otherwise the unique ids must be equal.
               if(profileIdVm != null &&
                     (profileId == null || profileIdVm.getUniqueId().equals(profileId.getUniqueId())) &&
                     complianceStatus.equals(complianceResult.getComplianceStatus())) {
                  // Results are keyed by entity key, so the same VM or disk found in more than one
                  // rollup appears once, and the last one wins.
                  entityIdToComplianceMap.put(complianceResult.getEntity().getKey(), complianceResult);
               }
            }
         }
         Collection<ComplianceResult> result = entityIdToComplianceMap.values();
         log.trace("Matched ComplianceResults = {}", result);
         future.set(result.toArray(new ComplianceResult[result.size()]));
      } catch (InvalidArgument ex) {
         log.error("Error occurred in queryByComplianceStatus()", ex);
         future.setException(ex);
      } catch (Exception e) {
         log.error("Failed to fetch all ComplianceResults for {}: ", complianceStatus, e);
         ExceptionUtil.setFutureException(e, future);
      }
   }
}

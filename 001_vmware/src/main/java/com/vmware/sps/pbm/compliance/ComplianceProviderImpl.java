/*
 * Answers a compliance query for virtual machines and virtual disks. It drops entities that have
 * no associated profile or fail an inventory validity check, then splits the rest by whether they
 * sit on object-based storage. Compliance tasks run on a thread pool in phases, and each phase
 * waits on a shared task list before its results are read from one ComplianceCheckContext.
 * Non-object entities get tag compliance only; object-storage entities get tag compliance, and
 * those it does not settle also get per-container VASA compliance merged with it. When the
 * dataService feature is on, the merged results are combined with a data-service check before the
 * future is completed.
 */
package com.vmware.sps.pbm.compliance;

import com.google.common.collect.Sets;
import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.compliance.exception.InvalidEntitySubject;
import com.vmware.pbm.fcd.FcdHelper;
import com.vmware.pbm.task.ComplianceTask;
import com.vmware.pbm.util.ComplianceResultFactory;
import com.vmware.pbm.util.ThreadPoolFactory;
import com.vmware.pbm.util.ThreadPoolFactory.ThreadPoolTypeEnum;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryRuntimeException;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.pbm.TagService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceStatus;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult.ComplianceTaskStatus;
import com.vmware.vim.binding.pbm.compliance.PolicyStatus;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProvider;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.storage.common.vc.VirtualDiskInfo;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compliance provider implementation has interface for checking compliance on
 * entities provided in the input.
 */
public class ComplianceProviderImpl implements ComplianceProvider {

   public static final String ENTITY_TYPE = "ServerObjectRef";

   private static Logger _logger = LoggerFactory.getLogger(ComplianceProviderImpl.class);

   /**
    * Collaborators are injected through the setters below; checkCompliance dereferences
    * _complianceProcessor and _vcQuery for any non-empty request, so they must be set before it is
    * called.
    */
   protected InventoryService _inventoryService;
   protected VcQuery _vcQuery;
   protected AdapterServer _adapterServer;
   protected StorageService _storageService;
   protected ComplianceProcessor _complianceProcessor;
   private PBMService _pbmService;
   private TagService _tagService;

   private PersistenceManager _persistenceManager;
   private ProfileProcessor _profileProcessor;

   /**
    * Receives the disk-to-profile map built for first-class disks; it is set only at construction,
    * not through a setter.
    */
   private FcdHelper _fcdHelper;

   /**
    * One generic pool shared by every tag and VASA task this instance submits, including tasks
    * from concurrent checkCompliance calls.
    */
   private ExecutorService _executor =
         ThreadPoolFactory
               .getThreadPool(ThreadPoolTypeEnum.GENERIC);

   /**
    * String forms of the status enum, because sub-profile and VASA results carry their status as a
    * string that is compared with equals.
    */
   private static final String COMPLIANT = ComplianceStatus.compliant.toString();

   private static final String NON_COMPLIANT = ComplianceStatus.nonCompliant.toString();

   private static final String NOT_APPLICABLE = ComplianceStatus.notApplicable.toString();

   /**
    * Takes the FCD helper from the PbmLocalService singleton, so that service must be available
    * when this constructor runs.
    */
   public ComplianceProviderImpl() {
      this(PbmLocalService.getInstance().getFcdHelper());
   }

   public ComplianceProviderImpl(FcdHelper fcdHelper){
      _fcdHelper = fcdHelper;
   }

   public void setInventoryService(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   public void setVcQuery(VcQuery vcQuery) {
      _vcQuery = vcQuery;
   }

   public void setAdapterServer(AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }

   public void setStorageService(StorageService storageService) {
      _storageService = storageService;
   }

   public void setComplianceProcessor(ComplianceProcessor complianceProcessor) {
      _complianceProcessor = complianceProcessor;
   }

   public void setPersistenceManager(PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
   }

   public void setPbmService(PBMService pbmService) {
      _pbmService = pbmService;
   }

   public void setTagService(TagService tagService) {
      this._tagService = tagService;
   }

   public void setProfileProcessor(ProfileProcessor profileProcessor) {
      _profileProcessor = profileProcessor;
   }

   public void spsInit() {
   }

   @Override
   public ManagedObjectReference _getRef() {
      // Builds a new reference on each call with a fixed value and type, so every instance reports
      // the same identity.
      ManagedObjectReference moRef = new ManagedObjectReference();
      moRef.setValue("SPBM ComplianceProvider");
      moRef.setType("ComplianceProvider");
      return moRef;
   }

   /**
    * Completes the future in one of three ways: with an empty array when filtering leaves nothing,
    * with the net results keyed by entity key, or with the exception when any step throws. The
    * profile id is optional; when null, each sub-profile result supplies its own.
    */
   @Override
   public void checkCompliance(ServerObjectRef[] objectRefs, ProfileId profileId,
                               Future<ComplianceResult[]> future)
   {

      // Per-phase results in the order produced; they are copied into finalResult below, where a
      // later result for the same entity key replaces an earlier one.
      ArrayList<ComplianceResult> result = new ArrayList<ComplianceResult>();
      Map<String, ComplianceResult> finalResult = new HashMap<String,ComplianceResult>();
      try {
         // A copy-on-write list is needed because the filter below removes entries inside a
         // for-each loop; its iterator works on a snapshot, so removal does not raise
         // ConcurrentModificationException.
         List<ServerObjectRef> complianceList = new CopyOnWriteArrayList<ServerObjectRef>(
                 Arrays.asList(objectRefs));
         // remove objectRef which are not in xdb for FIRST-CLASS- datastore
         // or does not have associated profile in case of NON-FIRST-CLASS datastore
         complianceList = removeObjectsNotInXdbAndNoAssociation(complianceList);

         // return empty result if all objects have been removed.
         if (complianceList.isEmpty()) {
            // An empty array, not null, tells the caller that no entity qualified.
            future.set(result.toArray(new ComplianceResult[0]));
            return;
         }

         // These lists are copy-on-write because the post-processing steps remove entities from
         // them while iterating. An entity with a null or unknown type, or whose query fails,
         // lands in neither list but stays in complianceList, so only the data-service step can
         // report it.
         CopyOnWriteArrayList<ServerObjectRef> objectStorage = new CopyOnWriteArrayList<ServerObjectRef>();
         CopyOnWriteArrayList<ServerObjectRef> nonObjectStorage = new CopyOnWriteArrayList<ServerObjectRef>();
         Map<ServerObjectRef, UUID> fcdDisks = new HashMap<ServerObjectRef, UUID>();
         // separate entities by their storage type
         getEntityByStorageType(complianceList, objectStorage, nonObjectStorage, fcdDisks);

         // Must run after the split, because only then does fcdDisks hold the disks found to be
         // first-class.
         associateFcdsToDiskProfile(fcdDisks);

         // build profile with profileId if provided
         CapabilityBasedProfile profile = new CapabilityBasedProfile();
         // Without a profile id, results take the id from each sub-profile result instead.
         if (profileId != null) profile.setProfileId(profileId);

         // One context is shared by every task and post-processing step of this call; faults and
         // per-entity results are read back from it after each wait.
         ComplianceCheckContext context = new ComplianceCheckContext(profile, _pbmService,
                                                                     complianceList);
         // Reused across phases; waitForTaskComplete empties it, so each phase waits only on its
         // own tasks.
         ArrayList<BaseComplianceTask> taskList = new ArrayList<BaseComplianceTask>();

         // perform spbm tag compliance for all Non-Object storage entities
         if (!nonObjectStorage.isEmpty()) {
            _logger.trace("[checkCompliance] Found Non-Object storage entries for datastores");

            // Tasks start asynchronously, so the wait must come before post-processing or the
            // context may not yet hold their results.
            processTagCompliance(nonObjectStorage, context, taskList, false);
            waitForTaskComplete(taskList);
            // Throws the first fault recorded for any of these entities, which aborts the whole
            // call through the catch below.
            postProcessNonObjectTagCompliance(nonObjectStorage, result, context);
         }

         // perform spbm tag compliance for all object storage entities
         if (!objectStorage.isEmpty()) {
            _logger.trace("[checkCompliance] Found Object storage entries for datastores");

            // The same tag check runs with the object-storage flag set; its outcome is read back
            // per entity as sub-profile results.
            processTagCompliance(objectStorage, context, taskList, true);
            waitForTaskComplete(taskList);
            // Entities settled as compliant by a non-provisioned sub-profile are removed from
            // objectStorage here.
            postProcessSubProfileTagComplaince(objectStorage, context, profile, result);

         }

         // Checked again because the previous step may have removed every object-storage entity,
         // in which case no VASA task is created.
         if (!objectStorage.isEmpty()) {
            // perform object compliance for all Object Storage entities
            processObjectStorageVasaCompliance(context, objectStorage, taskList);
            // The wait must finish before the merge, which reads VASA results and faults from the
            // context by backing object id.
            waitForTaskComplete(taskList);

            // combine object and tag compliance
            postProcessObjectStorageCompliance(objectStorage, context, profile, result);
         }

         // Every collected result is marked as a successful task; a failure would have gone to the
         // catch block instead.
         for (ComplianceResult compliance : result) {
            // set the compliance task status to success for vasa and spbm tag compliance
            compliance.setComplianceTaskStatus(ComplianceTaskStatus.success.name());
            // Set the compliance status to outOfDate for dataService if
            // an exception (metadata mismatch) occurred.
            if (Features.isEnabled("dataService")
                  && compliance.isMismatch()) {
               compliance.setComplianceStatus(ComplianceStatus.outOfDate.name());
            }
            // Keyed by entity key: if two results share a key the later one wins, and the
            // data-service step below merges into this entry.
            finalResult.put(compliance.getEntity().getKey(), compliance);
         }
         if (Features.isEnabled("dataService")) {
            // The set drops duplicate input entities; it covers every entity that passed
            // filtering, including those that fell into neither storage list.
            Set<ServerObjectRef> entities = Sets.newHashSet(complianceList);
            // Get compliance using DataService
            ComplianceTask task = new ComplianceTask(_profileProcessor, entities);
            // Called directly rather than submitted to the executor, and its results come back to
            // this thread.
            Set<ComplianceResult> dspCompliances = task.run();

            for (ComplianceResult dspCompliance : dspCompliances) {
               // Skip InvalidEntitySubject
               if(isInvalidEntitySubject(dspCompliance.getErrorCause())) {
                  continue;
               }
               // prevResult is null when no tag or VASA result exists for this entity, and it is
               // passed to the merge as is.
               ComplianceResult prevResult = finalResult.get(dspCompliance.getEntity().getKey());
               ComplianceResult netCompliance = ComplianceUtil
                     .mergeComplianceResults(prevResult, dspCompliance, true);
               netCompliance.setErrorCause(ExceptionUtil
                     .convertExceptionStack(netCompliance.getErrorCause(), MethodFault.class));
               _logger.debug("Entity: {}, Net compliance: {}", dspCompliance.getEntity(),
                     netCompliance);
               finalResult.put(netCompliance.getEntity().getKey(), netCompliance);
            }
         }

      } catch (Exception e) {
         // A failure in any phase, including a fault thrown by post-processing, fails the whole
         // call, and results gathered so far are discarded.
         _logger.error("Check compliance task failed", e);
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
         return;
      }

      // values() follows HashMap order, so the order of results is unrelated to the input order.
      Collection<ComplianceResult> results = finalResult.values();
      future.set(results.toArray(new ComplianceResult[results.size()]));
   }

   /**
    * Associate FCD with profile.
    * Only the first associated profile of each disk is used.
    */
   private void associateFcdsToDiskProfile(Map<ServerObjectRef, UUID> fcdDisks) throws Exception {
      // Without the FCD feature, the disk map built by the split is ignored and the helper is not
      // called.
      if (!Features.isEnabled("FCD")) {
         return;
      }

      // For each disk get associated profile
      Map<UUID, ProfileId> fcdProfileAssociations = new HashMap<UUID, ProfileId>();
      for ( Entry<ServerObjectRef, UUID> fcdDisk : fcdDisks.entrySet()) {
         // A blocking future turns the asynchronous profile query into a synchronous one, so disks
         // are queried one after another.
         Future<ProfileId[]> profilesFuture = new BlockingFuture<ProfileId[]>();
         _pbmService.getProfileManager().queryAssociatedProfile(fcdDisk.getKey(), profilesFuture);
         // Any exception from get propagates out of this method and fails the whole compliance
         // call.
         ProfileId[] profiles = profilesFuture.get();

         // No associated profiles
        if (profiles == null || profiles.length == 0) {
           continue;
        }

        // Keyed by the first-class disk id rather than the entity; for example, a disk with
        // profiles [p1, p2] maps to p1.
        fcdProfileAssociations.put(fcdDisk.getValue(), profiles[0]);
      }

      // Pass FCD profile associations to the FCD helper
      if (fcdProfileAssociations.size() > 0 ) {
         // When no disk has a profile, the helper is not called at all.
         _fcdHelper.setFcdProfileAssociations(fcdProfileAssociations);
      }
   }

   /**
    * Returns true if any error cause is an InvalidEntitySubject; a null or empty array gives
    * false, so results without errors are never skipped.
    */
   private boolean isInvalidEntitySubject(Exception[] exArray) {
      if (exArray == null) {
         return false;
      }

      for(Exception ex: exArray) {
         if (ex instanceof InvalidEntitySubject) {
            return true;
         }
      }

      return false;
   }

   private void processTagCompliance(List<ServerObjectRef> objectList,
                                     ComplianceCheckContext context,
                                     List<BaseComplianceTask> taskList,
                                     boolean isObjectBasedStorage) throws Exception {
      // A null or empty list submits nothing and leaves taskList unchanged.
      if (objectList != null && objectList.size() > 0) {
         _logger.trace("Creating TagComplianceTask for entities: " + objectList);
         // One task covers the whole list rather than one task per entity.
         TagComplianceTask legacyTask =
            new TagComplianceTask(context, _complianceProcessor, objectList,
                  isObjectBasedStorage, _tagService, _profileProcessor);
         // Submitted to the shared pool without waiting; the caller must wait on taskList before
         // reading the context.
         legacyTask.submit(_executor, false);
         taskList.add(legacyTask);
      }
   }

   /**
    * Process not object based tag compliance. Create fault if there is any
    * @param nonObjectStorage objects on non-Object storage
    * @param result compliance Result to store into
    * @param context context to query the data
    * @throws PBMFault
    */
   private void postProcessNonObjectTagCompliance(List<ServerObjectRef> nonObjectStorage,
                                                  ArrayList<ComplianceResult> result,
                                                  ComplianceCheckContext context)
      throws PBMFault {
      // The fault is checked before the result is added, so the first entity with a fault stops
      // the loop and the call returns no result for any entity.
      for(ServerObjectRef sor : nonObjectStorage) {
         PBMFault fault = context.getFaultMap().get(sor.getKey());
         if (fault != null)
         {
            throw fault;
         }

         result.add(context.getNonObjectComplianceResult(sor));
      }
   }

   /**
    * Removes from objectStorage each entity that has a compliant non-provisioned sub-profile
    * result and records a compliant result for it; other entities stay for VASA checking. The
    * index runs from the end so that remove(i) never shifts an entity still to be visited: with
    * [A, B, C], removing B at i=1 leaves A at i=0.
    */
   private void postProcessSubProfileTagComplaince(List<ServerObjectRef> objectStorage,
                                                   ComplianceCheckContext context,
                                                   CapabilityBasedProfile profile,
                                                   List<ComplianceResult> result)
      throws PBMFault {
      for (int i = objectStorage.size() - 1; i >= 0; i--) {
         ServerObjectRef entity = objectStorage.get(i);
         List<SubProfileComplianceResult> subComplianceList =
            context.getSubProfileComplianceResult(entity);
         //Since this entity will either be associated with provisioned subprofile
         //or one non provisioned sub profile, addition check to find the matching
         //pair of sub profile compliance is not required.
         if (subComplianceList != null) {
            for(SubProfileComplianceResult subCompliance : subComplianceList) {

               if(subCompliance != null )
               {
                  // The request's profile id takes priority; otherwise the id stored on the
                  // sub-profile result is used.
                  ProfileId profileId = (profile.profileId != null)? profile.profileId :
                     subCompliance.profile;
                  _logger.debug("[postProcessSubProfileTagComplaince] subCompliance-details isProvisioned: {} and compliance status: {}",
                           subCompliance.isProvsioned(),subCompliance.getComplianceStatus());
                  // Only a compliant non-provisioned result settles an entity here; provisioned
                  // ones are left for the VASA merge.
                  if(!subCompliance.isProvsioned() && subCompliance.getComplianceStatus().equals(COMPLIANT)) {
                     ComplianceResult cr =  ComplianceResultFactory
                              .createComplianceResult(entity, profileId,ComplianceStatus.compliant);
                     result.add(cr);
                     objectStorage.remove(i);
                     // Stops after removing the entity, so no later sub-result can remove index i
                     // a second time.
                     break;
                  }
               }
            }
         }
      }
   }

   /**
    * Builds one result per remaining object-storage entity from its sub-profile tag results and,
    * where a provisioned sub-profile exists, from its VASA result. The for-each runs over a
    * snapshot of the copy-on-write list, so removing the current entity inside the loop is allowed
    * and each entity is visited once.
    */
   private void postProcessObjectStorageCompliance(List<ServerObjectRef> objectStorage,
                                                   ComplianceCheckContext context,
                                                   CapabilityBasedProfile profile,
                                                   List<ComplianceResult> result)
      throws PBMFault {
      for (ServerObjectRef entity : objectStorage) {
         // Since an entity will contain either only provisioned subprofile compliance results
         // or only one set of non-provisioned sub profile compliance results, the check
         // to find the matching pair of sub profile compliance is not required.
         List<SubProfileComplianceResult> subComplianceList =
            context.getSubProfileComplianceResult(entity);
         if (subComplianceList != null && !subComplianceList.isEmpty()){

            // Records whether the provisioned branch ran; if it did not, the non-provisioned
            // summary below becomes the result.
            boolean isProvisionedSubProfileFound = false;
            // Holds the non-provisioned summary: the first non-null non-provisioned result, which
            // later non-compliant ones may replace or extend.
            ComplianceResult complianceResult = null;
            for(SubProfileComplianceResult subProfileCompRes : subComplianceList)
            {
               if(subProfileCompRes == null){
                  continue;
               }

               if(!subProfileCompRes.isProvsioned()){
                  if(complianceResult == null)
                  {
                     complianceResult = subProfileCompRes;
                  }
                  else if (NON_COMPLIANT.equals(subProfileCompRes.getComplianceStatus())){
                    // When both are nonCompliant, the later result's violated policies are
                    // appended to the held result, which changes that sub-profile result object
                    // itself.
                    if (NON_COMPLIANT.equals(complianceResult.getComplianceStatus())) {
                       List<PolicyStatus> mergedViolatedPolicies = new ArrayList<PolicyStatus>();
                       PolicyStatus[] violatedPolicies1 = complianceResult.getViolatedPolicies();
                       if (violatedPolicies1 != null) {
                          mergedViolatedPolicies.addAll(Arrays.asList(violatedPolicies1));
                       }

                       PolicyStatus[] violatedPolicies2 = subProfileCompRes.getViolatedPolicies();
                       if (violatedPolicies2 != null) {
                          mergedViolatedPolicies.addAll(Arrays.asList(violatedPolicies2));
                       }

                       complianceResult.setViolatedPolicies(mergedViolatedPolicies
                             .toArray(new PolicyStatus[mergedViolatedPolicies.size()]));
                    } else if(NOT_APPLICABLE.equals(complianceResult.getComplianceStatus())){
                       // A notApplicable summary is replaced by a later nonCompliant one. For
                       // example, notApplicable, then nonCompliant with P1, then nonCompliant with
                       // P2 ends as nonCompliant listing P1 and P2.
                       complianceResult = subProfileCompRes;
                    }
                  }
               }
               else //if subProfileCompRes is provisioned
               {
                  isProvisionedSubProfileFound = true;

                  // Looks up the VASA result through the entity's backing object id; a fault
                  // recorded for that id is thrown here and fails the whole call.
                  ComplianceResult vasaComplainceResult = getComplianceResult(context, entity);
                  if (vasaComplainceResult == null)
                  {
                     // No VASA compliance result for this entity
                     _logger.debug(String.format("No compliance result found for entity : %s",
                           entity.key));
                     // No result is produced for an entity without VASA data, so it is missing
                     // from the response.
                     objectStorage.remove(entity);
                  }
                  else if(subProfileCompRes.getComplianceStatus().equals(COMPLIANT) &&
                          vasaComplainceResult.getComplianceStatus().equals(COMPLIANT))
                  {
                     // When both sides are compliant, the VASA result is returned as is.
                     result.add(vasaComplainceResult);
                     //remove this entity from objectStorage, so it will not feed into further
                     //processing
                     subComplianceList.remove(subProfileCompRes);
                     objectStorage.remove(entity);
                  }
                  else //if subprofile tag result or VASA result is not compliant
                  {
                     // If either side is not compliant, the status is forced to nonCompliant, even
                     // when the VASA check alone passed.
                     vasaComplainceResult.setComplianceStatus(NON_COMPLIANT);
                     // Policies are merged only when the tag side has violations; otherwise the
                     // VASA result keeps its own list. The merged array lists VASA violations
                     // first, then tag violations.
                     if (subProfileCompRes.getViolatedPolicies() != null &&
                        subProfileCompRes.getViolatedPolicies().length > 0)
                     {
                        List<PolicyStatus> violatedPolicies = new ArrayList<PolicyStatus>();
                        if (vasaComplainceResult.getViolatedPolicies() != null &&
                           vasaComplainceResult.getViolatedPolicies().length > 0)
                        {
                           violatedPolicies.addAll(Arrays.asList(vasaComplainceResult
                                 .getViolatedPolicies()));
                        }
                        if (subProfileCompRes.getViolatedPolicies() != null &&
                           subProfileCompRes.getViolatedPolicies().length > 0)
                        {
                           violatedPolicies.addAll(Arrays.asList(subProfileCompRes.getViolatedPolicies()));
                        }
                        vasaComplainceResult.setViolatedPolicies(violatedPolicies
                              .toArray(new PolicyStatus[0]));
                     }

                     result.add(vasaComplainceResult);
                     //remove this entity from objectStorage, so it will not feed into further
                     //processing
                     subComplianceList.remove(subProfileCompRes);
                     objectStorage.remove(entity);
                  }
                  // Because of this break, any later sub-results for the entity are ignored once a
                  // provisioned one is handled.
                  break; //there is only one provisioned sub profile compliance results
                  //for an entity, no need to check for the rest.
               }
            }
            // Reached when every non-null sub-result was non-provisioned. The summary's string
            // status is turned back into the enum with valueOf, so it must be a valid
            // ComplianceStatus name.
            if(!isProvisionedSubProfileFound)
            {
               ProfileId profileId = (profile.profileId != null)? profile.profileId :
                  complianceResult.profile;
               ComplianceResult cr =  ComplianceResultFactory
                     .createComplianceResult(entity, profileId,
                           ComplianceStatus
                              .valueOf(complianceResult.getComplianceStatus()));
               if (complianceResult.getViolatedPolicies() != null
                     && complianceResult.getViolatedPolicies().length > 0)
               {
                  // Violated policies are copied only when there are some; otherwise the new
                  // result keeps the value the factory gave it.
                  cr.setViolatedPolicies(complianceResult.getViolatedPolicies());
               }
               result.add(cr);
               objectStorage.remove(entity);
            }
         }
         else
         {
            // Without sub-profile results, the VASA result alone is used, and an entity with none
            // is dropped.
            ComplianceResult complianceResult = getComplianceResult(context, entity);
            if(complianceResult != null)
               result.add(complianceResult);
            objectStorage.remove(entity);
         }
      }
   }

   /**
    * Maps the entity to its backing object id through the context, then returns the VASA result
    * for that id. It returns null when there is no backing id or the VASA map has no entry. Here
    * the fault map is looked up by backing object id, whereas the non-object path looks faults up
    * by entity key.
    */
   private ComplianceResult getComplianceResult(ComplianceCheckContext context,
                                                ServerObjectRef entity) throws PBMFault
   {
      ComplianceResult complianceResult;
      String backingId = context.getObjectUuidFromDiskMap(entity);
      if (backingId == null)
      {
         _logger.debug(String.format("No backingObjectId found for entity : %s",entity.key));
         return null;

      }
      PBMFault fault = context.getFaultMap().get(backingId);
      if( fault != null)
      {
         throw fault;
      }
      else {
         complianceResult = context.getVasaComplianceResult().
               get(backingId);
      }
      return complianceResult;
   }

   private void processObjectStorageVasaCompliance(ComplianceCheckContext context,
                                        List<ServerObjectRef> objectStorage,
                                        List<BaseComplianceTask> taskList)
                     throws Exception {

      // One VASA task is created per storage container, so entities that share a container are
      // checked together; for example, three VMs on two containers give two tasks.
      Map<String, ArrayList<ServerObjectRef>> objectMap =
            groupEntityByContainer(objectStorage);

      for (Map.Entry<String, ArrayList<ServerObjectRef>> entry : objectMap.entrySet()) {
         String containerId = entry.getKey();
         List<ServerObjectRef> entityList = entry.getValue();
         if(_logger.isDebugEnabled())
         {
            _logger.debug("Creating ObjectStorageComplianceTask for entities: " + entityList);
         }
         ObjectStorageComplianceTask storageTask =
                  new ObjectStorageComplianceTask(_complianceProcessor, _storageService,
                                                  _inventoryService,
                                                  context, containerId, entityList,
                                                  _profileProcessor);
         storageTask.submit(_executor, false);
         taskList.add(storageTask);
      }
   }


   /**
    * Groups VM and disk entities by the container id the inventory query reports. Entities of any
    * other type, with no container id, or whose query throws QsQueryRuntimeException are left out,
    * so no VASA task is created for them.
    */
   private Map<String, ArrayList<ServerObjectRef>> groupEntityByContainer(
         List<ServerObjectRef> list) {
      Map<String, ArrayList<ServerObjectRef>> result =
            new HashMap<String, ArrayList<ServerObjectRef>>();

      for(ServerObjectRef sor : list) {

         try {
            if (sor.getObjectType().equals(ObjectType.virtualMachine.toString())) {
               ManagedObjectReference vm = VcInventoryUtil.getMo(
                     VcInventoryUtil.Type.VirtualMachine.toString(), sor.getKey());

               String containerId = _vcQuery.queryContainerId(vm);
               if (containerId != null) {
                  addEntity(result, containerId, sor);
               }
            } else if (sor.getObjectType().equals(ObjectType.virtualDiskId.toString())) {
               // PBMUtil splits the disk entity key into the VM key and the disk key, returned as
               // the key and value of a KeyValue.
               KeyValue kv = PBMUtil.parseVirtualDiskKey(sor.getKey());
               ManagedObjectReference vm = VcInventoryUtil.getMo(
                     VcInventoryUtil.Type.VirtualMachine.toString(), kv.getKey());

               String containerId = _vcQuery.queryVirtualDisk(vm, kv.getValue(),
                     VirtualDiskInfo.FieldGroups.DSURL).getContainerId();
               if (containerId != null) {
                  addEntity(result, containerId, sor);
               }
            }
         } catch (QsQueryRuntimeException e) {
            // Only the cause is logged, and the loop continues with the next entity.
            _logger.error("Exception occurred while processing " + sor, e.getCause());
         }
      }

      return result;
   }


   /**
    * Appends the entity to the list for its container, creating the list on first use; for
    * example, two VMs on container c1 give c1 -> [vm1, vm2].
    */
   private void addEntity(Map<String, ArrayList<ServerObjectRef>> map, String containerId,
         ServerObjectRef entity) {

      ArrayList<ServerObjectRef> list = null;
      if (map.containsKey(containerId)) {
         list = map.get(containerId);
      } else {
         list = new ArrayList<ServerObjectRef>();
      }
      list.add(entity);
      map.put(containerId, list);
   }
   
   /**
    * Removes entities in place and returns the same list. It drops entities with no associated
    * profile, VMs the inventory reports invalid, and disks whose key lacks a colon or names an
    * invalid disk. Removing inside the for-each depends on the list being copy-on-write, as
    * checkCompliance supplies; a plain ArrayList would throw ConcurrentModificationException.
    */
   private List<ServerObjectRef> removeObjectsNotInXdbAndNoAssociation(List<ServerObjectRef> list) {
      String objectType;
      String objectKey;
      for (ServerObjectRef ref : list) {
         objectType = ref.getObjectType();
         objectKey = ref.getKey();
         
         // Check if the entity has any association, if not , remove the entity
         boolean hasAssociatedProfile = false;
         // Association is checked first for every entity, so an unassociated entity never triggers
         // an inventory query.
         hasAssociatedProfile = _complianceProcessor.isEntityAssociatedWithProfile(ref);
         if (!hasAssociatedProfile) {
            list.remove(ref);
            continue;
         } else if (objectType.equalsIgnoreCase(ObjectType.virtualMachine.toString())) {
            ManagedObjectReference vm = VcInventoryUtil.getMo(
                  VcInventoryUtil.Type.VirtualMachine.toString(), objectKey);
            if (!_vcQuery.isValidVirtualMachine(vm)) {
               _logger.error("Remove invalid virtual machine: " + objectKey);
               list.remove(ref);
            }
         } else if (objectType.equals(ObjectType.virtualDiskId.toString())) {
            // Splits at the first colon: a key such as vm-12:2000 gives VM id vm-12 and disk key
            // 2000.
            int index = objectKey.indexOf(":");
            if (index == -1) {
               _logger.error("Remove invalid virtual machine disk: " + objectKey);
               list.remove(ref);
            } else {
               String vmId = objectKey.substring(0, index);
               String diskKey = objectKey.substring(index + 1, objectKey.length());
               if (!_vcQuery.isValidVirtualMachineDisk(vmId, diskKey)) {
                  _logger.error("Remove invalid virtual machine disk: " + objectKey);
                  list.remove(ref);
               }
            }
         }
      }
      return list;
   }

   /**
    * Sorts each entity into object or other storage by where its VM home or disk resides, and
    * records first-class disks with their id. Entities with a null or unrecognized type, or whose
    * query throws QsQueryRuntimeException, are added to neither list.
    */
   private void getEntityByStorageType(List<ServerObjectRef> complianceList,
                                       List<ServerObjectRef> objectStorage,
                                       List<ServerObjectRef> legacyStorage,
                                       Map<ServerObjectRef, UUID> fcdDisks) {

      for(ServerObjectRef sor : complianceList)
      {
         if (sor.getObjectType() != null) {
            try {
               String objectType = sor.getObjectType();
               if (objectType.equals(ObjectType.virtualMachine.toString())) {
                  ManagedObjectReference vm = VcInventoryUtil.getMo(
                        VcInventoryUtil.Type.VirtualMachine.toString(), sor.getKey());

                  if(_vcQuery.isVmHomeOnObjectBasedStorage(vm)){
                     if(_logger.isDebugEnabled())
                        _logger.debug("Virtual Machine " + vm +
                              " is placed on object storage.");
                     objectStorage.add(sor);
                  } else{
                     if(_logger.isDebugEnabled())
                        _logger.debug("Virtual Machine " + vm +
                              " is placed on non object storage.");
                     legacyStorage.add(sor);
                  }
               }
               else if (objectType.equals(ObjectType.virtualDiskId.toString()))
               {
                  KeyValue kv = PBMUtil.parseVirtualDiskKey(sor.getKey());
                  String diskKey = kv.getValue();
                  ManagedObjectReference vm = VcInventoryUtil.getMo(
                     VcInventoryUtil.Type.VirtualMachine.toString(), kv.getKey());

                  // With the FCD feature on, the wider DSURL_VDISK field group is requested; the
                  // disk's first-class status is read from this info below.
                  VirtualDiskInfo diskInfo =
                     _vcQuery.queryVirtualDisk(vm, diskKey,
                           Features.isEnabled("FCD") ? VirtualDiskInfo.FieldGroups.DSURL_VDISK
                                 : VirtualDiskInfo.FieldGroups.DSURL);

                  boolean onObjectBasedStorage=
                     diskInfo.isOnObjectBasedStorage();

                  if(onObjectBasedStorage){
                     if(_logger.isDebugEnabled())
                        _logger.debug("Virtual Machine Disk " + sor.getKey() +
                              " is placed on object storage.");
                     objectStorage.add(sor);
                  }else{
                     if(_logger.isDebugEnabled())
                        _logger.debug("Virtual Machine Disk " + sor.getKey() +
                              " is placed on non object storage.");
                     legacyStorage.add(sor);
                  }

                  // A first-class disk is recorded in addition to being placed in a storage list.
                  // If its id is not a valid UUID string, fromString throws
                  // IllegalArgumentException, which is not caught here and fails the whole call.
                  if (diskInfo.isFcd()) {
                     fcdDisks.put(sor, UUID.fromString(diskInfo.getFcdId()));
                  }
               }
            } catch (QsQueryRuntimeException e) {
               // Only the cause is logged, and the entity is skipped.
               _logger.error("While executing query for the given entity  "
                     + sor.getKey() + " of type " + sor.getObjectType()
                     + " query service throws exception ",
                     e.getCause());
            }
         }
      }
   }

   /**
    * Wait the task complete until timeout
    * <p>
    * it will throw {@link PBMFault} if timeout or exception occurs
    *
    * @param list
    *           task list
    * @throws PBMFault
    */
   private void waitForTaskComplete(ArrayList<BaseComplianceTask> list) throws PBMFault {
      // Tasks are taken from the end and removed before waiting, so when a wait throws, the tasks
      // not yet waited on are still in the list and are cancelled in finally. Each wait has its
      // own timeout, so a list of n tasks can block for up to n times the configured seconds. On
      // success the list ends empty, which lets checkCompliance reuse it.
      try {
         // The inner loop empties the list, so this body runs only once for a non-empty list.
         while (list.size() > 0) {
            BaseComplianceTask task;
            for (int i = list.size() - 1; i >= 0; i --) {
               task = list.get(i);
               list.remove(i);
               task.getFuture().get(SpsConfiguration.getComplianceTaskWaitTimeInSec(),
                     TimeUnit.SECONDS);
            }
         }
      } catch (InterruptedException e) {
         _logger.error("waitForTaskComplete interrupted ", e);
         // Each checked exception from the wait is wrapped in a PBMFault with the original as
         // cause, which checkCompliance then reports on the future.
         PBMFault fault = new PBMFault();
         fault.setMessage("InterruptedExeption occurred");
         fault.setFaultCause(e);
         throw fault;
      } catch (ExecutionException e) {
         _logger.error("waitForTaskComplete execution exception ", e);
         PBMFault fault = new PBMFault();
         fault.setMessage("ExecutionException occurred");
         fault.setFaultCause(e);
         throw fault;
      } catch (TimeoutException e) {
         _logger.error("waitForTaskComplete timeout exception ", e);
         PBMFault fault = new PBMFault();
         fault.setMessage("TimeoutException occurred");
         fault.setFaultCause(e);
         throw fault;
      }
      finally {
         for (int i = list.size() - 1; i >= 0; i --) {
            BaseComplianceTask task = list.get(i);
            if(task.getFuture() != null)
               task.getFuture().cancel(true);
         }
      }
   }

}

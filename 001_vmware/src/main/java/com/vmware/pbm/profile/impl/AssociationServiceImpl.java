package com.vmware.pbm.profile.impl;

import com.vmware.pbm.compliance.ComplianceService;
import com.vmware.pbm.event.VpxdEventPosterTask;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.AssociationService;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.pbm.qs.notify.PbmObjectChangeNotifier;
import com.vmware.pbm.qs.notify.VcObjectChangeListener;
import com.vmware.pbm.task.PostPolicyReconfigureNotifyTask;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.PbmTaskExecutor;
import com.vmware.pbm.util.ProfileLock;
import com.vmware.pbm.util.Properties;
import com.vmware.pbm.util.VmVdiskPair;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.StorageMain;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.AssociateOp;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ChangeAssociationOp;
import com.vmware.vim.binding.pbm.profile.DataServiceToPoliciesMap;
import com.vmware.vim.binding.pbm.profile.DefaultProfileAssociateOp;
import com.vmware.vim.binding.pbm.profile.DissociateOp;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.pbm.profile.QueryProfileResultInternal;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.util.BatchArray;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entity-profile association service.
 */
public class AssociationServiceImpl implements AssociationService,
      VcObjectChangeListener {
   private static Logger _log = LoggerFactory.getLogger(AssociationServiceImpl.class);

   private static final String ASSOCIATION_SERVICE_NAME = "AssociationService";

   private ComplianceService _complianceService;
   private PersistenceManager _persistenceManager;
   private PbmTaskExecutor _taskExecutor;
   private ReplicationManager _replicationManager;

   /*
    * Time to wait before computing the rollup status for a newly associated entity, so
    * that until then, Rollup Compliance is UNKNOWN
    */
   private static final int DEFAULT_UPDATE_ROLLUP_ON_ASSOCIATE_SLEEP_MS = 5000;

   /**
    * The interval is read once when the class loads. A non-numeric property value throws
    * NumberFormatException at that point and the class fails to initialise; the same applies to
    * the two batch sizes below.
    */
   private static final int UPDATE_ROLLUP_ON_ASSOCIATE_SLEEP_MS =
         Integer.parseInt(Properties.getInstance().getProperty(
               "pbm.updateRollupOnAssociateInterval",
               "" + DEFAULT_UPDATE_ROLLUP_ON_ASSOCIATE_SLEEP_MS /* default value */));

   private static final int DEFAULT_CHANGE_ASSOCIATIONS_BATCH_SIZE = 5000;
   /**
    * A zero or negative value is passed unchecked into BatchArray.
    */
   private static final int CHANGE_ASSOCIATIONS_BATCH_SIZE =
         Integer.parseInt(Properties.getInstance().getProperty(
               "pbm.changeAssociationsBatchSize",
               "" + DEFAULT_CHANGE_ASSOCIATIONS_BATCH_SIZE /* default value */));

   private static final int DEFAULT_DISSOCIATE_BATCH_SIZE = 50;
   private static final int DISSOCIATE_BATCH_SIZE =
         Integer.parseInt(Properties.getInstance().getProperty(
               "pbm.dissociateBatchSize",
               "" + DEFAULT_DISSOCIATE_BATCH_SIZE /* default value */));

   /**
    * Registration happens in the constructor, so the listener is added before the setters run; a
    * VM-delete callback that arrives before the persistence manager and executor are set would
    * fail inside onVmDelete's catch and only be logged.
    */
   public AssociationServiceImpl(PbmObjectChangeNotifier objectChangeNotifier) {
      /*
       * In the RISE enabled version the association service does not listen
       * to VC object changes to dissociate deleted entities.
       */
      if (!Features.isEnabled("RISE")) {
         objectChangeNotifier.addListener(this);
      }
   }

   // Set Compliance Service so we can clear compliance status when associations are deleted
   public void setComplianceService(ComplianceService cs) {
      _complianceService = cs;
   }

   /**
    * @param pbmTaskExecutor the pbmTaskExecutor to set
    */
   public void setPbmTaskExecutor(PbmTaskExecutor pbmTaskExecutor) {
      this._taskExecutor = pbmTaskExecutor;
   }

   public void setPersistenceManager(PersistenceManager pm) {
      this._persistenceManager = pm;
   }

   public void setReplicationManager(ReplicationManager replicationManager) {
      this._replicationManager = replicationManager;
   }

   /**
    * Associate a storage entity with the storage profile.
    *
    * @param entity
    *           - the storage entity.
    * @param profile
    *           - the storage profile ID.
    * @param spec
    *           - optional replication spec. Can be NULL.
    * @throws Exception
    */
   @Override
   public void associate(ServerObjectRef entity, ProfileId profile,
                         ReplicationSpec spec) throws Exception {
      // A single associate goes through the full batched path, so it gets the same locking,
      // notification, compliance and event handling as a bulk call.
      ChangeAssociationOp op = new AssociateOp(entity, profile, null, spec);
      changeAssociations(new ChangeAssociationOp[] { op } /* ops */ , null /* userAuth */);
   }

   /**
    * Update compliance status when entity is associated with profile.
    * Performs the following steps:
    *
    * 1) Synchronously marks the entity's compliance status as "unknown" if needed.
    * 2) Asynchronously: after a delay, perform the task of computing the rollup
    * compliance result status for this entity.
    *
    * @param entity:      The entity that we associated with profile policy
    * @param profile:     The profile policy
    */
   private void updateComplianceOnAssociate(ServerObjectRef entity, ProfileId profile) {
      // Set compliance status to unknown for entity and profile
      _log.debug("[updateComplianceOnAssociate] Marking compliance status as unknown for entity if needed"
            + " for entity {} with profile {}", entity, profile);
      // This is done synchronously, before the delayed task is submitted, so readers see an
      // unknown status right away instead of a stale one during the sleep interval.
      _complianceService.markUnknownComplianceIfNeeded(entity, profile);

      // Create async task to update the rollup compliance.
      _log.debug("[updateComplianceOnAssociate] Creating task for updating RollupComplianceResult"
            + " for entity {} with profile {}", entity, profile);
      Callable<Void> task = new UpdateRollupOnAssociateTask(entity, profile);
      // The task is wrapped as a child of the current operation context; it runs after this call
      // returns, so exceptions in it are only logged.
      _taskExecutor.submitTask(TaskDecoratorUtil.wrapOpContext(task,
            TaskSubmitType.CHILD));
   }

   /**
    * @param entity VmodlManagedObject
    * @return ProfileId the profile id associate to the entity
    * @throws Exception
    */
   @Override
   public ProfileId[] queryAssociatedProfile(ServerObjectRef entity)
         throws Exception {
      long starttime = System.currentTimeMillis();
      _log.debug("QueryAssociatedProfile for entity {}", entity.getKey());
      try {
         VersionedObject<EntityAssociationData> associationDataVo =
               _persistenceManager.getAssociationData(entity);

         // check entity existing
         if (associationDataVo != null && associationDataVo.getValue()
                           .getProfileId() != null) {
            // Only one profile is ever stored per entity, so the result is either null or a
            // one-element array. It is never empty.
            return new ProfileId[] { associationDataVo.getValue()
                                                      .getProfileId() };
         } else {
            return null;
         }
      } finally {
         long elapsedtime = System.currentTimeMillis() - starttime;
         _log.debug("QueryAssociatedProfile for entity {} took {} ms",
               entity.getKey(), elapsedtime);
      }
   }

   /**
    * Get all entities that have EA data
    * @return a list of all entities that have EA data
    */
   @Override
   public List<ServerObjectRef> getAllAssociatedEntities() {
      List<ServerObjectRef> entities = new ArrayList<ServerObjectRef>();
      List<VersionedObject<EntityAssociationData>> eaDataVoList =
            _persistenceManager.getAllEntityAssociationData();
      for (VersionedObject<EntityAssociationData> eaDataVo : eaDataVoList) {
         entities.add(eaDataVo.getValue().getEntity());
      }
      return entities;
   }

   /**
    * Get the value objects from the list of versioned objects
    * @param <T> the type of the value
    * @param voList the list of versioned objects
    * @return the list of value objects of type T
    */
   private static <T extends Serializable> List<T> getValueObjects(
         List<VersionedObject<T>> voList) {
      // A null list from the persistence layer is passed through as null rather than turned into
      // an empty list, so callers must check for null.
      if (voList == null) {
         return null;
      }
      List<T> eaDataList = new ArrayList<T>(voList.size());
      for (VersionedObject<T> vo : voList) {
         // Versioned objects with a null value are dropped, so the result can be shorter than the
         // input list.
         if (vo.getValue() != null) {
            eaDataList.add(vo.getValue());
         }
      }
      return eaDataList;
   }

   /**
    * Get all EntityAssociationData
    * @return a list of all EntityAssociationData
    */
   @Override
   public List<EntityAssociationData> getAllEntityAssociationData() {
      return getValueObjects(_persistenceManager.getAllEntityAssociationData());
   }

   /**
    * Get the entity association data for the given profile
    * @return the EntityAssociationData for the given profile
    */
   @Override
   public List<EntityAssociationData> getEntityAssociationData(ProfileId profile) {
      return getValueObjects(_persistenceManager.getAssociationData(profile, null));
   }

   /**
    * Get a list of parental storage policy mapping to the given data policies in a best-effort
    * mode. For each ProfileID in the input array, there is
    * one and only one <code> DataServiceToPoliciesMap</code> in the output in the same
    * array order.
    * The parental policy of a given data policy is a policy that contains that data policy as a sub-profile.
    *
    * @param profileIds array of all data policies to query parental storage policies
    * @return list of pair-wise data policy to parental storage policies
    *
    */
   @Override
   public List<DataServiceToPoliciesMap> queryParentStoragePolicies(ProfileId[] profileIds) {
      long starttime = System.currentTimeMillis();
      _log.debug("queryParentStoragePolicies for {} profiles", profileIds.length);
      try {
         // Get all requirement policies
         List<VersionedObject<CapabilityBasedProfile>> cbpObjects = _persistenceManager
            .getProfileByResourceTypeProfileCategory(
               new ResourceType(ResourceTypeEnum.STORAGE.toString()),
               CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString());

         // Find the mapping between data service and policies
         Map<String, Set<ProfileId>> dataserviceMap = new HashMap<String, Set<ProfileId>>();
         for (VersionedObject<CapabilityBasedProfile> cbpObject : cbpObjects) {
            Profile profile = cbpObject.getValue();
            // Profiles whose value is not a CapabilityBasedProfile or whose constraints are not
            // sub-profile based contribute nothing to the map.
            if (!(profile instanceof CapabilityBasedProfile)) {
               continue;
            }
            CapabilityBasedProfile cbProfile = (CapabilityBasedProfile) profile;
            CapabilityConstraints constraints = cbProfile.getConstraints();
            if (!(constraints instanceof SubProfileCapabilityConstraints)) {
               continue;
            }
            SubProfileCapabilityConstraints subConstraints =
               (SubProfileCapabilityConstraints) constraints;
            for (SubProfileCapabilityConstraints.SubProfile subprofile :
               subConstraints.getSubProfiles()) {
               for (CapabilityInstance instance : subprofile.getCapability()) {
                  CapabilityMetadata.UniqueId uid = instance.getId();
                  Set<ProfileId> profileSet = null;
                  // Only capabilities in the data-service namespace are indexed; the map key is
                  // the capability id, which is matched below against the data service profile's
                  // unique id.
                  if (uid.getNamespace().equals("com.vmware.storageprofile.dataservice")) {
                     profileSet = dataserviceMap.get(uid.getId());
                     if (profileSet == null) {
                        profileSet = new HashSet<ProfileId>();
                     }
                     // A HashSet is used, so a requirement policy that names the same data service
                     // in several sub-profiles is listed only once, and the order of the parent
                     // policies is not fixed.
                     profileSet.add(profile.getProfileId());
                     dataserviceMap.put(uid.id, profileSet);
                  }
               }
            }
         }

         // produce result - remain the same order of the input list
         List<DataServiceToPoliciesMap> resultList = new ArrayList<DataServiceToPoliciesMap>();
         // There is exactly one result per input id, in input order. An invalid id yields an entry
         // with a fault instead of aborting the whole query.
         for (ProfileId dataserviceId : profileIds) {
            DataServiceToPoliciesMap dspMap = new DataServiceToPoliciesMap();
            dspMap.setDataServicePolicy(dataserviceId);
            try {
               VersionedObject<CapabilityBasedProfile> cbpObject =
                  _persistenceManager.getCapabilityBasedProfile(dataserviceId);
               // Any id that does not resolve to a DATA_SERVICE_POLICY profile is reported as
               // InvalidArgument inside that entry's fault.
               if ((cbpObject == null) || (cbpObject.getValue() == null) ||
                  !cbpObject.getValue().getProfileCategory().equals(
                     CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY.toString())) {
                  InvalidArgument fault = new InvalidArgument("profileId");
                  fault.setMessage("The given profile is not a valid data service policy");
                  throw fault;
               }
               if (dataserviceMap.containsKey(dataserviceId.getUniqueId())) {
                  Set<ProfileId> plist = dataserviceMap.get(dataserviceId.getUniqueId());
                  dspMap.setParentStoragePolicies(plist.toArray(new ProfileId[plist.size()]));
               } else {
                  // A valid data service policy that no requirement policy references gets an
                  // empty array, not null.
                  dspMap.setParentStoragePolicies(new ProfileId[0]);
               }
            } catch (Exception e) {
               Exception fault = ExceptionUtil.convertException(e, PBMFault.class);
               dspMap.setFault(fault);
            }
            resultList.add(dspMap);
         }
         return resultList;

      } finally {
         long elapsedtime = System.currentTimeMillis() - starttime;
         _log.debug("queryParentStoragePolicies for profiles {} took {} ms",
               profileIds, elapsedtime);
      }
   }

   @Override
   public QueryProfileResult[] queryAssociatedProfiles(
         ServerObjectRef[] entities) throws Exception {

      long starttime = System.currentTimeMillis();
      _log.debug("QueryAssociatedProfiles");
      try {
         try {
            // A null or empty entities array is the only failure that aborts the whole query;
            // errors for individual entities become fault entries instead.
            PBMUtils.checkNullOrEmptyArgument(entities, "entity");
         } catch (InvalidArgument e) {
            _log.error("[queryAssociatedProfiles] invalid entity :", e);
            throw e;
         }

         List<QueryProfileResultInternal> queryResults =
               new ArrayList<QueryProfileResultInternal>();

         for (ServerObjectRef entity : entities) {
            /*
             * try to query association data for all entities, pass out the exceptions
             * if there's any during processing
             */
            try {
               VersionedObject<EntityAssociationData> eaDataVo =
                     _persistenceManager.getAssociationData(entity);

               // check entity existing
               if (eaDataVo != null) {
                  EntityAssociationData eaData = eaDataVo.getValue();
                  _log.trace("[queryAssociatedProfile] get associated data for entity "
                        + entity.getKey());
                  QueryProfileResultInternal queryResult =
                        new QueryProfileResultInternal();
                  queryResult.setObject(eaData.getEntity());
                  if (eaData.getProfileId() != null) {
                     queryResult.setProfileId(new ProfileId[] { eaData.getProfileId() });
                  } else {
                     // A stored record with no profile id is reported with an empty profile array,
                     // not omitted.
                     queryResult.setProfileId(new ProfileId[] {});
                  }
                  queryResult.setDefaultPolicy(eaData.isDefaulPolicy());
                  queryResult.setAutoRg(eaData.isAutoRg());

                  queryResults.add(queryResult);
               }
            } catch (Exception e) {
               _log.error("Failed to query associated profiles for entity : "
                     + entity.getKey(), e);
               Exception fault =
                     ExceptionUtil.convertException(e, PBMFault.class);
               QueryProfileResultInternal queryResult =
                     new QueryProfileResultInternal(entity, null, fault, false, false);
               queryResults.add(queryResult);
            }
         }
         return queryResults.toArray(new QueryProfileResult[0]);
      } finally {
         long elapsedtime = System.currentTimeMillis() - starttime;
         _log.debug("QueryAssociatedProfiles for took {} ms", elapsedtime);
      }
   }

   @Override
   public String[] queryAtomFeedQsProviderIds() {
      return new String[] { getQsProviderId() };
   }

   /**
    * @param entity StorageEntity
    * @param profile ProfileId
    * @throws Exception
    */
   @Override
   public void dissociate(ServerObjectRef entity, ProfileId profile)
         throws Exception {
      String profileId = profile.getUniqueId();

      // check object actually is associated the profile
      ProfileId[] curProfiles = queryAssociatedProfile(entity);
      String curProfileId = null;
      // An entity with no association is treated like a mismatch and reported with
      // InvalidArgument, so dissociating an unassociated entity fails here rather than silently
      // succeeding.
      if (curProfiles != null && curProfiles.length > 0) {
         curProfileId = curProfiles[0].getUniqueId();
      }

      if (curProfileId == null || !curProfileId.equals(profileId)) {
         _log.error("Object {} is not associated with profile : {}",
               entity.getKey(), profileId);
         throw new InvalidArgument("Object " + entity.getKey()
               + " is not associated with profile : " + profileId);
      }
      ChangeAssociationOp op = new DissociateOp(entity, profile);
      changeAssociations(new ChangeAssociationOp[] { op } /* ops */ , null /* userAuth */);
   }

   /**
    * This groups entities under a profile key and creates the list on first use; duplicates are
    * kept, so an entity that appears in two ops is listed twice.
    */
   private static void addToMap(Map<String, List<ServerObjectRef>> map, String key, ServerObjectRef obj) {
      List<ServerObjectRef> objectList = map.get(key);
      if (objectList == null) {
         objectList = new ArrayList<ServerObjectRef>();
         map.put(key, objectList);
      }
      objectList.add(obj);
   }

   /**
    * See APIs AssociateProfileEx, DissociateProfileEx, and AssociateAndApplyProfile
    */
   @Override
   public void changeAssociations(ChangeAssociationOp[] ops, UserAuth userAuth) throws Exception {
      // The batch size comes from the pbm.changeAssociationsBatchSize property (default 5000),
      // which also caps the size that queryCurrentAssociations expects.
      batchInvokeChangeAssociations(ops, userAuth, false /* isUpgradeFlow */, CHANGE_ASSOCIATIONS_BATCH_SIZE);
   }

   /**
    * Function to only migrate associations for the purpose of upgrade.
    * Compliance status is not recomputed and no notifications or events are posted.
    * @param ops
    */
   @Override
   public void migrateAssociationsForUpgrade(ChangeAssociationOp[] ops) throws Exception {
      batchInvokeChangeAssociations(ops, null /* UserAuth */, true /* isUpgradeFlow */, CHANGE_ASSOCIATIONS_BATCH_SIZE);
   }

   private void batchInvokeChangeAssociations(ChangeAssociationOp[] ops,
         UserAuth userAuth, boolean isUpgradeFlow, int batchSize) throws Exception {
      // Ops are split into chunks of batchSize; each chunk is validated, locked, written and
      // notified on its own, so a failure in a later batch leaves earlier batches already
      // committed. With 12000 ops and the default batch size of 5000, there are three calls of
      // 5000, 5000 and 2000.
      BatchArray<ChangeAssociationOp> batchArray = new BatchArray<ChangeAssociationOp>(ops, batchSize);
      while (batchArray.hasNextBatch()) {
         ChangeAssociationOp batch[] = batchArray.getNextBatch();
         _log.debug("Invoking changeAssociations for batch size: {}", batch.length);
         if (_log.isTraceEnabled()) {
            _log.trace("Invoking changeAssociations for batch: {}", (Object)getEntities(batch));
         }

         changeAssociationsInt(batch, userAuth, isUpgradeFlow);

         _log.debug("Invoked changeAssociations for batch size: {}", batch.length);
      }
   }

   /**
    * See APIs AssociateProfileEx, DissociateProfileEx, and AssociateAndApplyProfile
    *
    * @param ops   List of change association operations to execute
    * @param userAuth passed on to the policy reconfigure notification
    * @param isUpgradeFlow: if this association call is for the purpose of upgrade to a new PBM build.
    *                       If true, then this does NOT do the following:
    *                          - post the policy reconfigure notification
    *                          - recompute compliance status after the association is done
    *                          - post events
    * @throws Exception
    */
   private void changeAssociationsInt(ChangeAssociationOp[] ops, UserAuth userAuth, boolean isUpgradeFlow) throws Exception {
      _log.debug("ChangeAssocation with {} operations", ops.length);

      long starttime = System.currentTimeMillis();

      try {
         try {
            PBMUtils.checkNullOrEmptyArgument(ops, "ops");
         } catch (InvalidArgument e) {
            _log.error("[changeAssociations] invalid operation :", e);
            throw e;
         }

         // Map<profileId, List<StorageEntity>>
         Map<String, List<ServerObjectRef>> associationMap =
               new HashMap<String, List<ServerObjectRef>>();
         Map<String, List<ServerObjectRef>> dissociationMap =
               new HashMap<String, List<ServerObjectRef>>();

         Set<String> profilesToAssociate = new HashSet<String>();

         /*
          *  (1) lock the profiles to associate
          *  (2) processChangeOps() queries the current associations and compiles
          *      the affected profiles and entities
          *  (3) unlock if more profiles are affected
          *  (4) lock the changed profiles and write the associations
          */

         // Get the list of profilesIds to lock - which are the Associate Profile Ids
         for (ChangeAssociationOp op : ops) {
            // Only the target profiles of associate ops are known before the current associations
            // are read, so these are the profiles locked first. A batch of only dissociations
            // locks the empty set here.
            if (op instanceof AssociateOp) {
               AssociateOp associateOp = (AssociateOp) op;
               String profileId = associateOp.getProfile().getUniqueId();
               profilesToAssociate.add(profileId);
            }
         }
         // Lock on each of the profiles associated
         Set<String> profilesToChange = new HashSet<String>();
         // Starts true so that if processChangeOps throws, the catch below releases the
         // associate-profile locks and rethrows; it turns false only when the affected profiles
         // are exactly the ones already locked.
         boolean acquireAdditionalLocks = true;
         try {
            ProfileLock.lock(profilesToAssociate);
            // Find the profiles currently associated, and setup the list of the profiles to change.
            processChangeOps(ops, associationMap, dissociationMap, profilesToChange);

            // Check if we actually need to acquire additional locks - if we have locked on all profiles to change, then we don't need to acquire.
            if (profilesToChange.equals(profilesToAssociate)) {
               acquireAdditionalLocks = false;
            }

         } catch (Exception e) {
            _log.error("Exception caught while processing change ops: ", e);
            ProfileLock.unlock(profilesToAssociate);
            throw e;
         }

         // The associate locks are released before the wider set is locked, not kept and extended,
         // so between these two steps another caller can change the same entities; the
         // associations computed by processChangeOps are not recomputed after relocking.
         if (acquireAdditionalLocks) {
            ProfileLock.unlock(profilesToAssociate);
         }

         try {
            /*
             * Acquire the locks on the profiles to change, unless they are already held.
             */
            if (acquireAdditionalLocks) {
               ProfileLock.lock(profilesToChange);
            }

            // Writes follow the ops array, not the maps, so a DissociateOp for an entity with no
            // current profile still attempts a delete; deleteEntityAssociation ignores a missing
            // record.
            writeModifiedAssociations(ops);
         } finally {
            // When no additional locks were needed, profilesToChange equals profilesToAssociate,
            // so this single unlock releases the locks taken before processChangeOps. In the other
            // case it releases the locks taken just above.
            ProfileLock.unlock(profilesToChange);
         }

         // Notifications, compliance updates and events all run after the locks are released and
         // only after every write in this batch succeeded; an exception in
         // writeModifiedAssociations skips all of them for the whole batch.
         if (!isUpgradeFlow) {
            /*
             * Post the policy reconfigure notification (only with the VMODL VASA provider feature)
             */
            postVpNotification(associationMap, dissociationMap, userAuth);

            /*
             * Recompute Rollup Compliance after any association change.
             * For dissociate, we clear the status now
             * For associate, we mark it unknown and compute the rollup in a delayed async task
             */
            clearComplianceStatus(dissociationMap);
            updateComplianceStatus(associationMap);

            /*
             * Post events
             */
            postEvents(associationMap, dissociationMap);
         } else {
            /*
             * Upgrade flow: compliance is not recomputed
             */
            _log.info("Not recomputing compliance status");
         }

      } catch (Exception e) {
         _log.error("Exception caught ", e);
         throw e;
      } finally {
         long elapsedTime = System.currentTimeMillis() - starttime;
         _log.debug("ChangeAssocation took {} ms", elapsedTime);
      }
   }

   protected ProfileProcessor getProfileProcessor() {
      return StorageMain.getprofileProcessor();
   }

   /**
    * See APIs AssociateProfileEx, DissociateProfileEx, and AssociateAndApplyProfile
    *
    * @param associationMap    hash map with key as profile id and values as entities to associate with profile
    * @param dissociationMap   hash map with key as profile id and values as entities to dissociate from existing profile
    */
   protected void postVpNotification(
         Map<String, List<ServerObjectRef>> associationMap,
         Map<String, List<ServerObjectRef>> dissociationMap,
         UserAuth userAuth)
         throws Exception {

      // When the vmodlVasaProvider feature is off, no reconfigure notification is sent, but
      // compliance updates and events below still happen.
      if (!Features.isEnabled("vmodlVasaProvider")) {
         return;
      }

      ProfileProcessor profileProcessor = getProfileProcessor();
      PostPolicyReconfigureNotifyTask task = new PostPolicyReconfigureNotifyTask();

      task.setAssociationMap(associationMap);
      task.setDissociationMap(dissociationMap);
      task.setUserAuth(userAuth);
      task.setProfileProcessor(profileProcessor);
      task.setReplicationManager(_replicationManager);

      // Submit as a child task by wrapping around task with op context
      _taskExecutor.submitTask(TaskDecoratorUtil.wrapOpContext(task, TaskSubmitType.CHILD));
   }

   /**
    * Post an event for (dis)associate operation.
    *
    * @param associationMap    hash map with key as profile id and values as entities to associate with profile
    * @param dissociationMap   hash map with key as profile id and values as entities to dissociate from existing profile
    */
   private void postEvents(
         Map<String, List<ServerObjectRef>> associationMap,
         Map<String, List<ServerObjectRef>> dissociationMap) {

      // Post one event per dissociated entity
      for (Map.Entry<String, List<ServerObjectRef>> entry : dissociationMap.entrySet()) {
         ProfileId profileId = new ProfileId(entry.getKey());
         List<ServerObjectRef> entities = entry.getValue();
         for (ServerObjectRef entity : entities) {
            Callable<Void> task =
                  VpxdEventPosterTask.createDissociateEventTask(entity, profileId);
            _taskExecutor.submitTask(TaskDecoratorUtil.wrapOpContext(task, TaskSubmitType.CHILD));
         }
      }

      // Post one event per associated entity
      for (Map.Entry<String, List<ServerObjectRef>> entry : associationMap.entrySet()) {
         ProfileId profileId = new ProfileId(entry.getKey());
         List<ServerObjectRef> entities = entry.getValue();
         // There is one event task per entity, submitted after the dissociation events so that an
         // entity moving between profiles posts its dissociate event first; the tasks run
         // asynchronously, so actual posting order is not guaranteed.
         for (ServerObjectRef entity : entities) {
            Callable<Void> task =
                  VpxdEventPosterTask.createAssociateEventTask(entity, profileId);
            _taskExecutor.submitTask(TaskDecoratorUtil.wrapOpContext(task, TaskSubmitType.CHILD));
         }
      }
   }

   /**
    * See APIs AssociateProfileEx, DissociateProfileEx, and AssociateAndApplyProfile
    * This helper function will process the (dis)associate requests and prime the hash maps.
    *
    * @param ops               List of change association operations to execute
    * @param associationMap    hash map with key as profile id and values as entities to associate with profile
    *                          (output parameter)
    * @param dissociationMap   hash map with key as profile id and values as entities to dissociate from existing
    *                          profile (output parameter)
    * @param profileSet        set of profiles affected by the operations (output parameter)
    * @throws Exception
    */
   private void processChangeOps(
         ChangeAssociationOp[] ops,
         Map<String, List<ServerObjectRef>> associationMap,
         Map<String, List<ServerObjectRef>> dissociationMap,
         Set<String> profileSet)
         throws Exception {

      // Set server guid and query association data of current profiles.
      setServerGuid(ops);
      Map<String, String> currentProfileAssociations = new HashMap<String, String>(ops.length);
      queryCurrentAssociations(ops, currentProfileAssociations);

      // Process the ops
      for (ChangeAssociationOp op : ops) {
         ServerObjectRef entity = op.getEntity();
         if (op instanceof AssociateOp) {
            AssociateOp associateOp = (AssociateOp) op;
            String profileId = associateOp.getProfile().getUniqueId();
            addToMap(associationMap, profileId, entity);
            profileSet.add(profileId);

            // Dissociate from current profile
            String curProfileId = currentProfileAssociations.get(entity.key);
            // Reassociating with the profile an entity already has adds it to associationMap only.
            // Its compliance is marked unknown again and an associate event is still posted, but
            // no dissociation is recorded.
            if (curProfileId != null && !curProfileId.equals(profileId)) {
               profileSet.add(curProfileId);
               addToMap(dissociationMap, curProfileId, entity);
               _log.debug("Associating object {} with profile {}",
                     entity.getKey(), profileId);
            }
         } else if (op instanceof DissociateOp) {

            String curProfileId = currentProfileAssociations.get(entity.key);
            // A dissociate uses the entity's currently stored profile, not the profile named in
            // the op, so the maps and compliance clearing follow the stored association.
            if (curProfileId != null) {
               addToMap(dissociationMap, curProfileId, entity);
               profileSet.add(curProfileId);
               _log.debug("Dissociating object {} with profile {}",
                     entity.getKey(), curProfileId);
            } else {
               _log.debug("Object {} has no associated profiles", entity.getKey());
            }
         } else {
            _log.error("Invalid ChangeAssociationOp : {}", op);
         }
      }

   }

   /**
    * Helper routine to query the current profiles associated with the entities.
    * @param ops                        List of change association operations to execute
    * @param currentProfileAssociations Hashmap with key as entity key and value as current associated Profile ID
    * @throws Exception
    */
   private void queryCurrentAssociations(ChangeAssociationOp[] ops, Map<String, String> currentProfileAssociations) throws Exception {
      // This is only a warning; larger arrays are still queried in a single call.
      if(ops.length > CHANGE_ASSOCIATIONS_BATCH_SIZE) {
         _log.warn("Too many objects for queryCurrentAssociations: {}. Limit to : {}. Continuing anyway!",
               ops.length, CHANGE_ASSOCIATIONS_BATCH_SIZE);
      }
      // Get current profile for each object
      QueryProfileResult[] curProfiles = queryAssociatedProfiles(getEntities(ops));
      if (curProfiles == null)
         return;

      for (QueryProfileResult r : curProfiles) {
         // Stored data holds at most one profile per entity, so this branch is defensive; when it
         // does fire, only the first profile is used.
         if (r.profileId.length > 1)
            _log.info(
                  "Object {} has more than one profile associated with it, picking the first profile: {}",
                  r.object.key, r.profileId[0].uniqueId);

         // Entities returned with a fault have a null profile id here, so that case would throw a
         // NullPointerException rather than being skipped.
         if (r.profileId.length > 0)
            currentProfileAssociations.put(r.object.key, r.profileId[0].uniqueId);
      }
   }

   /**
    * Helper routine to get the VC guid and set it in the changeAssociationOp.
    *
    * @param ops
    */
   private void setServerGuid(ChangeAssociationOp[] ops) {
      String vcGuid = PBMUtils.getVcServerGuid();
      for (ChangeAssociationOp op : ops) {
         ServerObjectRef entity = op.getEntity();
         if (entity != null && entity.getServerUuid() == null) {
            entity.setServerUuid(vcGuid);
         }
      }
   }

   // Helper routine to persist the entity-profile association in the DB
   private void persistEntityAssociation(EntityAssociationData eaData) {
      // insert if not present, otherwise update
      VersionedObject<EntityAssociationData> eaDataVo =
            _persistenceManager.getAssociationData(eaData.getEntity());

      // This inserts or updates by entity; the read and the write are separate calls, so it relies
      // on the caller holding the profile locks against concurrent writers of the same entity.
      if (eaDataVo == null) {
         _persistenceManager.insert(eaData);
      } else {
         eaDataVo.setValue(eaData);
         _persistenceManager.update(eaDataVo);
      }
   }

   // Helper routine to dissociate the given entity-profile
   private void deleteEntityAssociation(DissociateOp op) {
      VersionedObject<EntityAssociationData> eaDataVo =
            _persistenceManager.getAssociationData(op.getEntity());
      if (eaDataVo != null) {
         _persistenceManager.delete(eaDataVo);
      }
   }

   private void logChangeAssociation(ServerObjectRef entity, String profileId,
         boolean isDefaultPolicy, Boolean isAutoRg, boolean isAssociate) {
      if (_log.isDebugEnabled()) {
         StringBuilder sb = new StringBuilder();
         if (isAssociate) {
            sb.append("Associate operation - Entity: ").append(entity.getKey())
                  .append(" ProfileId: ").append(profileId)
                  .append(" isDefaultPolicy: ").append(isDefaultPolicy)
                  .append(" isAutoRg: ").append(isAutoRg);
         } else {
            sb.append("Dissociate operation - Entity: ").append(entity.getKey());
            if (profileId != null) {
               sb.append(" ProfileId: ").append(profileId);
            }
         }

         _log.debug(sb.toString());
      }
   }

   /**
    * Save the provided modified association data into DB. If operation is a DissociateOp, we delete the persisted data.
    *
    * @param ops
    */
   private void writeModifiedAssociations(ChangeAssociationOp[] ops) {

      for (ChangeAssociationOp op : ops) {
         // Process default policy
         if (op instanceof DefaultProfileAssociateOp) {
            DefaultProfileAssociateOp defAssociationOp = (DefaultProfileAssociateOp) op;
            EntityAssociationData eaData = new EntityAssociationData(
                  defAssociationOp.getEntity(), defAssociationOp.getProfile(), true, false);
            logChangeAssociation(defAssociationOp.getEntity(),
                  defAssociationOp.getProfile().getUniqueId(), true,
                  null, true);
            persistEntityAssociation(eaData);
         } else if (op instanceof AssociateOp) {
            AssociateOp associationOp = (AssociateOp) op;
            ReplicationSpec spec = associationOp.getReplicationSpec();
            boolean isAutoRg = false;
            if (spec != null) {
               ReplicationGroupId rgId = spec.getReplicationGroupId();
               // A replication group whose device group id equals this fixed value is recorded as
               // an automatic replication group. Any other id, or a spec with no group id, stores
               // autoRg false.
               if (rgId != null && rgId.getDeviceGroupId().getId()
                     .equals("ffffffff-ffff-ffff-ffff-ffffffffffff")) {
                  isAutoRg = true;
               }
            }
            EntityAssociationData eaData = new EntityAssociationData(
                  associationOp.getEntity(), associationOp.getProfile(),
                  false, isAutoRg);
            logChangeAssociation(associationOp.getEntity(),
                  associationOp.getProfile().getUniqueId(), false,
                  isAutoRg, true);
            persistEntityAssociation(eaData);
         } else if (op instanceof DissociateOp) {
            DissociateOp dissociationOp = (DissociateOp) op;
            deleteEntityAssociation(dissociationOp);
            logChangeAssociation(dissociationOp.getEntity(),
                  dissociationOp.getProfile() != null ? dissociationOp.getProfile().getUniqueId() : null,
                  false, null, false);
         } else {
            _log.error("Cannot persist invalid association operation : {}", op);
         }
      }
   }

   /**
    * See APIs AssociateProfileEx, DissociateProfileEx, and AssociateAndApplyProfile
    * Update the compliance on associate for each profile-entity pair in the Map.
    *
    * @param associationMap    hash map with key as profile id and values as entities to associate with profile
    */
   private void updateComplianceStatus(Map<String, List<ServerObjectRef>> associationMap) {
      for (Map.Entry<String, List<ServerObjectRef>> entry : associationMap.entrySet()) {
         ProfileId profileId = new ProfileId(entry.getKey());
         List<ServerObjectRef> entities = entry.getValue();
         for (ServerObjectRef entity : entities) {
            _log.debug("Updating compliance on profile {} for {}", profileId.getUniqueId(), entity);
            updateComplianceOnAssociate(entity, profileId);
         }
      }
   }

   /**
    * See APIs AssociateProfileEx, DissociateProfileEx, and AssociateAndApplyProfile
    * Signal the ComplianceService to clearComplianceStatus for the entities of each profile in the Map.
    *
    * @param dissociationMap   hash map with key as profile id and values as entities to dissociate from existing profile
    */
   private void clearComplianceStatus(Map<String, List<ServerObjectRef>> dissociationMap) {
      for (Map.Entry<String, List<ServerObjectRef>> entry : dissociationMap.entrySet()) {
         ProfileId profileId = new ProfileId(entry.getKey());
         List<ServerObjectRef> entities = entry.getValue();
         _log.debug("Updating dissociate rollup compliance on profile {} for {}", profileId.getUniqueId(), entities);
         _complianceService.clearComplianceStatus(entities, profileId);
      }
   }

   @Override
   public ServerObjectRef[] queryAssociatedEntity(ProfileId profile,
         String entityType) {
      List<VersionedObject<EntityAssociationData>> result =
            _persistenceManager.getAssociationData(profile, entityType);

      // An empty result is returned as null rather than an empty array.
      if (result == null || result.size() == 0) {
         return null;
      }
      List<ServerObjectRef> entities = new ArrayList<ServerObjectRef>();
      for (VersionedObject<EntityAssociationData> eaData : result) {
         entities.add(eaData.getValue().getEntity());
      }

      return entities.toArray(new ServerObjectRef[0]);
   }

   private String getQsProviderId() {
      return QsUtils.buildQueryServiceId(ASSOCIATION_SERVICE_NAME, null);
   }

   private List<String> queryAssociatedVDisks(ServerObjectRef vmServerObjectRef) throws Exception {

      // Get the keys of the associated vDisks of this VM.
      List<VersionedObject<EntityAssociationData>> eaDataList =
            _persistenceManager.getAssociationDataForDisks(vmServerObjectRef);

      List<String> vDisks = new ArrayList<String>();
      for (VersionedObject<EntityAssociationData> eaData : eaDataList) {
         vDisks.add(eaData.getValue().getEntity().getKey());
      }

      return vDisks;
   }

   /**
    * A set is used per profile, so an entity reached twice, for example the same disk listed
    * twice, produces only one dissociate op.
    */
   private void populateProfileEntitiesMap(ServerObjectRef entity, Map<String, Set<ServerObjectRef>> profileEntitiesMap) throws Exception {
      ProfileId[] profiles = queryAssociatedProfile(entity);
      if (profiles != null) {
         for (ProfileId profile: profiles) {
            Set<ServerObjectRef> entities = profileEntitiesMap.get(profile.getUniqueId());
            if (entities == null) {
               entities = new HashSet<ServerObjectRef>();
               profileEntitiesMap.put(profile.getUniqueId(), entities);
            }
            entities.add(entity);
         }
      }
   }

   private ServerObjectRef[] getEntities(ChangeAssociationOp[] batch) {
      ServerObjectRef[] entities = new ServerObjectRef[batch.length];
      for(int i=0; i < batch.length; ++i) {
         entities[i] = batch[i].getEntity();
      }
      return entities;
   }

   /**
    * Dissociate VMs/VMDKs specified in the profileEntitiesMap from profiles
    * @param profileEntitiesMap: map of profile unique id and its VMs/VMDKs
    */
   public void dissociateEntitiesFromProfiles(Map<String, Set<ServerObjectRef>> profileEntitiesMap) {
      try {
         List<ChangeAssociationOp> dissociateAssociationOps = new ArrayList<>();
         for (Map.Entry<String, Set<ServerObjectRef>> entry : profileEntitiesMap.entrySet()) {
            for (ServerObjectRef entity: entry.getValue()) {
               ChangeAssociationOp op = new DissociateOp(entity, new ProfileId(entry.getKey()));
               dissociateAssociationOps.add(op);
            }
         }
         // An empty op list is skipped here because changeAssociationsInt rejects a null or empty
         // ops array with InvalidArgument.
         if(dissociateAssociationOps.size() > 0) {
            // Bulk dissociation on VM delete uses the smaller pbm.dissociateBatchSize batches
            // (default 50) rather than the change-associations size, and does run compliance
            // clearing and event posting for each batch.
            batchInvokeChangeAssociations(dissociateAssociationOps.toArray(new ChangeAssociationOp[0]),
                  null, false, DISSOCIATE_BATCH_SIZE);
         }
      } catch (Exception ex) {
         _log.error("[dissociateEntitiesFromProfiles] dissociate entity - profile error.", ex);
      }
   }

   /**
    * Dissociate all VMDKs, VMs from profiles when VMs are deleted
    * @param vmList: list of VMs being deleted
    */
   @Override
   public void onVmDelete(List<ManagedObjectReference> vmList) {
      // map from profile unique id to all entities related to it
      try {
         Map<String, Set<ServerObjectRef>> profileEntitiesMap = new HashMap<>();

         // Each VM's disks are collected before the VM itself, so the disk associations and the VM
         // association all end up in one map and are dissociated together afterwards.
         for (ManagedObjectReference vmManagedObjectRef : vmList) {

            ServerObjectRef vmServerObjectRef = PBMUtils.getServerObjectRef(vmManagedObjectRef);

            // Get all the vDisks related to the VM
            List<String> associatedVDisks = queryAssociatedVDisks(vmServerObjectRef);
            if (associatedVDisks != null) {
               for (String vDiskKey : associatedVDisks) {
                  try {
                     VmVdiskPair pair = PBMUtils.parseVirtualDiskKey(vDiskKey);

                     // Only disks whose parsed VM id matches the VM being deleted are dissociated;
                     // mismatching or unparsable keys are logged and skipped so that one bad key
                     // does not stop the other disks.
                     if (pair.getVmId().equals(vmManagedObjectRef.getValue())) {
                        String sDiskKey = pair.getvDiskKey();
                        ServerObjectRef vDiskServerObjectRef = PBMUtils
                              .getServerObjectRef(vmManagedObjectRef, sDiskKey);
                        populateProfileEntitiesMap(vDiskServerObjectRef, profileEntitiesMap);
                     } else {
                        _log.error("error parsing vDiskKey {}: {} do not match VM value {}",
                                vDiskKey, pair.getVmId(), vmManagedObjectRef.getValue());
                     }
                  } catch (InvalidArgument ex) {
                     _log.error("error parsing vDiskKey " + vDiskKey, ex);
                  }
               }
            }
            // Dissociate profile with this VM, if associated
            populateProfileEntitiesMap(vmServerObjectRef, profileEntitiesMap);
         }
         // Dissociate the entities for profiles indicated in the profileEntitiesMap
         dissociateEntitiesFromProfiles(profileEntitiesMap);
      } catch (Exception ex) {
         _log.error("dissociate entity - profile error.", ex);
      }
   }


   /**
    * Task to update the rollup compliance results whenever an entity is
    * associated, delayed by a configurable interval.
    */
   class UpdateRollupOnAssociateTask implements Callable<Void> {

      private final ServerObjectRef entity;
      private final ProfileId profile;

      UpdateRollupOnAssociateTask(ServerObjectRef entity, ProfileId profile) {
         this.entity = entity;
         this.profile = profile;
      }

      @Override
      public Void call() {
         long startTime = System.currentTimeMillis();
         try {
            _log.info("Sleeping for {} ms before running updateRollupOnAssociate Task for entity {} and profile {}",
                  UPDATE_ROLLUP_ON_ASSOCIATE_SLEEP_MS, entity, profile);
            // Sleeping blocks an executor thread for the whole interval (5000 ms by default) for
            // each associated entity; associating many entities at once holds that many threads or
            // queue slots. Interruption lands in the catch, so the rollup is then skipped, not run
            // early.
            Thread.sleep(UPDATE_ROLLUP_ON_ASSOCIATE_SLEEP_MS);

            _log.info("Running updateRollupOnAssociate Task for entity {} and profile {}",
                  entity, profile);
            _complianceService.updateRollupOnAssociate(entity, profile);
            _log.info("Completed updateRollupOnAssociate Task for entity {} and profile {}",
                  entity, profile);
         } catch (Exception e) {
            _log.error("Error occurred while updating rollup compliance on associate for entity "
                  + entity + " and profile " + profile, e);
         }
         // Elapsed time includes the sleep, so a normal run logs at least the configured interval.
         long elapsedTime = System.currentTimeMillis() - startTime;
         _log.debug("UpdateRollupOnAssociateTask for entity {} took {} ms ",
               entity.getKey(), elapsedTime);
         return null;
      }
   }

}

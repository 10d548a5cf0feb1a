package com.vmware.pbm.profile.impl;

import com.google.common.base.Preconditions;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.profile.BackingObjectIdToDsMorefCache;
import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.pbm.profile.VsanEntityService;
import com.vmware.pbm.prov.PreProvisionService;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.ServerObjectRefUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.ApplyProfileOutcome;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyPolicyStatus;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyPolicyStatus.PolicyStatus;
import com.vmware.vim.binding.pbm.profile.AssociateAndApplyProfileSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Datastore.HostMount;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.VsanInternalSystem;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.logging.Level;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.serviceclient.vpxd.VpxdClientManager;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * This class provides the implementation of {@link VsanEntityService}
 */
@Component("vsanEntityService")
public class VsanEntityServiceImpl implements VsanEntityService {

   private static final Logger _log = SPSLoggerFactory.getLogger(VsanEntityServiceImpl.class);
   /**The vpxd client manager object.*/
   private final VpxdClientManager vpxdClientManager;
   /** The pre-provision service used to retrieve the profile content. */
   private final PreProvisionService preProvisionService;
   /** The cache object to get the datastore managed object reference for given entity. */
   private final BackingObjectIdToDsMorefCache objToDataStoreCache;
   /**
    * The registry of the profile providers which are available in the context
    * of the current profile service.
    */
   private final ProfileProviderRegistryService profileProviderRegistryService;
   /** The instance holding the vcQuery service */
   private final VcQuery vcQuery;
   /** The instance holding the fcd manager service */
   private final FcdManager fcdManager;

   /**
    * Constructor for VsanEntityService
    * @param vpxdClientManager
    * @param preProvService
    * @param profProviderReg
    * @param vcQuery
    * @param objToDataStoreCache
    * @param fcdManager
    */
   public VsanEntityServiceImpl(VpxdClientManager vpxdClientManager,
                                PreProvisionService preProvService,
                                ProfileProviderRegistryService profProviderReg,
                                VcQuery vcQuery,
                                BackingObjectIdToDsMorefCache objToDataStoreCache,
                                FcdManager fcdManager) {
      // Only vpxdClientManager is null-checked here. The other dependencies are stored as given.
      this.vpxdClientManager = Preconditions.checkNotNull(vpxdClientManager,
                                                          "vpxdClientManager");
      preProvisionService = preProvService;
      profileProviderRegistryService = profProviderReg;
      this.vcQuery = vcQuery;
      this.objToDataStoreCache = objToDataStoreCache;
      this.fcdManager = fcdManager;
   }

   /**
    * {@inheritDoc}
    *
    */
   @Override
   public List<AssociateAndApplyPolicyStatus> associateAndApplyVsanEntities(
                                               AssociateAndApplyProfileSpec[] specs) {
      // Exactly one status is added per spec, so the result has the same length and order as
      // specs. A null specs array throws here.
      List<AssociateAndApplyPolicyStatus> statuses =
                                          new ArrayList<AssociateAndApplyPolicyStatus>(specs.length);
      try (SimpleTimeCounter counter =
           new SimpleTimeCounter("associateAndApplyVsanEntities",
                                 _log, Level.DEBUG,
                                 "AssociateAndApplyProfileSpecs = {}", new Object[] {specs})) {


         // The uuid is read once and reused for every entity that has none.
         String vcUuid = vcQuery.getVcUuid();
         /*
          * 1.  validate Profile Spec.
          * 2.  validate Entity
          * 3.  if Error , then result should contain entity and error fault
          *     else call reconfigDOM on the contained Hosts of the Object in VSAN.
          * 4.  Check result of reconfig of DOM and set the status into the result.
          */
         for (AssociateAndApplyProfileSpec specifiedProfile : specs) {
            ProfileSpec spec = specifiedProfile.getProfile();
            ServerObjectRef entity = specifiedProfile.getEntity();
            AssociateAndApplyPolicyStatus status = null;
            // A spec that is null or not a DefinedProfileSpec is reported as invalid for that
            // entity, and processing moves on to the next spec.
            if (spec instanceof DefinedProfileSpec) {
               try {
                  DefinedProfileSpec definedSpec = (DefinedProfileSpec) spec;
                  //profile validation
                  PBMUtils.validateVsanProfile(
                                               new ProfileId(definedSpec.getProfileId()),
                                                                        profileProviderRegistryService);
                  //entity validation
                  if (entity.getObjectType()
                                      .equalsIgnoreCase(ObjectType.vsanObjectId.toString())
                                      && StringUtils.isNotEmpty(entity.key)) {
                     // An entity without a server uuid is taken to belong to this vCenter. Note
                     // that this changes the caller's ServerObjectRef in place.
                     if (StringUtils.isEmpty(entity.getServerUuid())) {
                        entity.setServerUuid(vcUuid);
                     }
                     status = associateAndApplyVsanObject(entity, definedSpec);
                  } else {
                     _log.info("Invalid entity : " + entity.objectType);
                     status = createInvalidPolicyStatus(entity, "Invalid entity", "entity");
                  }
               } catch (Exception e) {
                  _log.error("Exception in associate profile: ", e);
                  // if we got fault (or some other exception) from VPXD/VMODL layer which is completely
                  // un-handled here then create status with state as failed; user of this API later will
                  // need to apply profile explicitly for this entity
                  status = new AssociateAndApplyPolicyStatus();
                  status.setEntity(entity);
                  status.setStatus(PolicyStatus.failed.name());
                  status.setFault(e);
               }
            } else {
               _log.info("Invalid Profile Spec : " + spec);
               status = createInvalidPolicyStatus(entity, "Invalid Profile Spec", "ProfileSpec");
            }
            statuses.add(status);
         }
      }
      return statuses;
   }

   /**
    * Method that associates and applies the policy to the vsan namespace object.
    *
    * @param entity
    * @param spec
    * @return AssociateAndApplyPolicyStatus
    * @throws Exception
    */
   private AssociateAndApplyPolicyStatus associateAndApplyVsanObject(ServerObjectRef entity,
                                                  DefinedProfileSpec spec) throws Exception {

      // The cache maps a vsan object key to the datastore holding it. That datastore decides which
      // hosts can reconfigure the object.
      ManagedObjectReference dsMoref = objToDataStoreCache.get(entity.key);
      VsanInternalSystem vsanInternalSystem = null;
      if (dsMoref == null) {
         /**
          * If the user has provided a non-existing/invalid path or a path
          * for which the datastore is not known by any of the currently online hosts
          * we would not know which host to reach. We cannot process it.
          */
         throw ExceptionUtil
               .createPbmFault("[associateAndApplyVsanObject] The entity is invaild or not known by any of the"
                     + " currently online hosts in each datastore" + entity.toString());
      }
      PlacementHub hub = new PlacementHub(dsMoref.getType(), dsMoref.getValue());
      ProfileId profileId = new ProfileId(spec.getProfileId());
      // The policy content is rendered for this datastore as the placement hub, using the spec's
      // replication spec and profile parameters. The same string is sent to whichever host accepts
      // it.
      String policyStr =
                       preProvisionService.retrieveContentAsString(profileId, hub,
                                          spec.getReplicationSpec());
      HostMount hosts[] = null;
      boolean added = false;
      AssociateAndApplyPolicyStatus status = new AssociateAndApplyPolicyStatus();
      status.setEntity(entity);

      Datastore ds = vpxdClientManager.createVmomiStub(Datastore.class, hub.getHubId());
      hosts = ds.getHost();
      // The policy only has to be applied once, through any single host that mounts the datastore.
      // Hosts are tried in the order the datastore reports them, and the loop stops at the first
      // success. A failure on one host is logged and the next host is tried.
      for (HostMount hostMount : hosts) {
         try {
            HostSystem hs =
                          vpxdClientManager.createVmomiStub(HostSystem.class,
                                                            hostMount.getKey());


            vsanInternalSystem =
                    vpxdClientManager.createVmomiStub(VsanInternalSystem.class,
                                                      hs.getConfigManager().getVsanInternalSystem());
            vsanInternalSystem.reconfigureDomObject(entity.getKey(), policyStr);
            _log.debug("Applied the policy {} on Object Key {}", profileId, entity.getKey());
            added = true;
            break;
         } catch (Exception e) {
            /*
             * We do not need to throw an exception Just continue and check if
             * some other host mount point worked.
             */
            _log.warn("[associateAndApplyVsanObject] Setting policy on hostmount with key "
                  + hostMount.getKey() + " failed. Trying next hostmount", e);
         }
      }
      // added is still false if the datastore reports no hosts or every host failed. That outcome
      // becomes a failed status with a fault rather than an exception, so it is reported the same
      // way as other per-entity results.
      if (added) {
         _log.info("Successfully applied the policy {} for entity {} : ", profileId, entity.getKey());
         status.setStatus(PolicyStatus.success.name());
      } else {
         _log.error("[associateAndApplyVsanObject] No VSAN host responded to reconfigureDomObject call for : "
                    + entity.toString());
         PBMFault fault =
                        ExceptionUtil
                                     .createPbmFault("No VSAN host responded to reconfigureDomObject"
                                           + " call for : " + entity.toString());
         status.setStatus(PolicyStatus.failed.name());
         status.setFault(fault);
      }
      return status;
   }

   /**
    * This method creates AssociateAndApplyPolicyStatus for invalid entity level exception status.
    * @param entity ServerObjectRef
    * @param message String
    * @param invalidProperty
    * @return AssociateAndApplyPolicyStatus
    */
   private AssociateAndApplyPolicyStatus createInvalidPolicyStatus(ServerObjectRef entity,
                                                                   String message,
                                                                   String invalidProperty) {
      // Builds an invalid-state status whose InvalidArgument fault names the property that was
      // rejected: "entity" or "ProfileSpec".
      InvalidArgument invalidFault =
         ExceptionUtil.createInvalidArgumentException(message,invalidProperty);
      AssociateAndApplyPolicyStatus status = new AssociateAndApplyPolicyStatus();
      status.setEntity(entity);
      status.setStatus(PolicyStatus.invalid.name());
      status.setFault(invalidFault);
      return status;
   }

   @Override
   public Map<String, ApplyProfileOutcome> applyProfileToSnapshotDisks(Collection<ServerObjectRef> entities,
                                                                       Map<String, QueryProfileResult> entityToProfileResult,
                                                                       Map<String, DefinedProfileSpec> profileIdToSpec) {
      Map<String, ApplyProfileOutcome> finalResult = new HashMap<String, ApplyProfileOutcome>();
      try(SimpleTimeCounter counter =
                             new SimpleTimeCounter("applyProfileToSnapshotDisks", _log, Level.DEBUG)) {

         /**
          * Get map of entity by its key to list of vsanObjectIds/backingObjectIds of snapshot disk chain
          */
         Map<String, List<String>> entityToBackingIds = getBackingIdsOfEntities(entities);
         // If no disk or fcd entity yields any backing ids, nothing is applied, and an empty map
         // is returned rather than per-profile outcomes.
         if (MapUtils.isEmpty(entityToBackingIds)) {
            return Collections.emptyMap();
         }

         /**
          * Get map of profile id  to list of AssociateAndApplyProfileSpec for corresponding snapshots
          */
         Map<String, List<AssociateAndApplyProfileSpec>> profileIdToSpecs =
                          constructProfileIdToAssociateSpecsMap(entityToBackingIds,
                                                                entityToProfileResult,
                                                                profileIdToSpec);

         /**
          * For each profile id invoke associate and apply policy on each snapshot of that disk.
          */
         for (Map.Entry<String, List<AssociateAndApplyProfileSpec>> entry : profileIdToSpecs.entrySet()) {
            // Each call handles all snapshot backings for one profile. The returned statuses keep
            // the order of the spec array, and each spec gets one status whether it succeeds,
            // fails or is invalid.
            List<AssociateAndApplyPolicyStatus> status =
                  associateAndApplyVsanEntities(entry.getValue().toArray(new AssociateAndApplyProfileSpec[entry.getValue().size()]));
            finalResult.put(entry.getKey(),
                    new ApplyProfileOutcome(new ProfileId(entry.getKey()), null,
                    status.toArray(new AssociateAndApplyPolicyStatus[status.size()]), null));
         }
      } catch (Exception e) {
         // this is top level exception whose wrapping is not feasible
         MethodFault fault = ExceptionUtil.convertException(e,MethodFault.class);
         // On any failure before or during the per-profile loop, every profile named in
         // entityToProfileResult gets an outcome that carries only the fault. putIfAbsent keeps
         // outcomes already recorded for profiles that were processed before the failure. Only the
         // first profile id of each result is used.
         for (Map.Entry<String, QueryProfileResult> entry : entityToProfileResult.entrySet()) {
            // When two entities share a profile id, only the first one inserted is kept, because
            // the key is the profile's unique id.
            finalResult.putIfAbsent(
                                    entry.getValue().getProfileId()[0].getUniqueId(),
                                                                 new ApplyProfileOutcome(
                                                                         entry.getValue()
                                                                                      .getProfileId()[0],
                                                                         null, null, fault));
         }
      }
      _log.debug("ApplyProfileToDiskChain final result is = {}", (Object)finalResult);

      return finalResult;
   }

   /**
    * This method creates profile id to List of AssociateAndApplyProfileSpec.
    * It is needed to create disk/fcd snapshot disk associate and apply profile spec to be passed to associate and
    * apply profile call for vsan namespace objects. Thereby arranging the disk snapshot spec with same profileId
    * for each vsan snapshot objects
    *
    * @param entityToBackingIds
    * @param entityToProfResult
    * @param profileIdToSpec
    * @return
    */
   private Map<String, List<AssociateAndApplyProfileSpec>> constructProfileIdToAssociateSpecsMap(Map<String, List<String>> entityToBackingIds,
                                Map<String, QueryProfileResult> entityToProfResult,
                                Map<String, DefinedProfileSpec> profileIdToSpec) {
      String vcUuid = vcQuery.getVcUuid();
      Map<String, List<AssociateAndApplyProfileSpec>> profileIdToSpecs =
            new HashMap<String, List<AssociateAndApplyProfileSpec>>();

      for (Map.Entry<String, List<String>> entry : entityToBackingIds.entrySet()) {
         // Each entity key in entityToBackingIds must have an entry in entityToProfResult with at
         // least one profile id. Only the first profile id ([0]) is used, and a missing entry
         // fails here with an exception that the caller's catch turns into a fault for every
         // profile.
         String profileId = entityToProfResult.get(entry.getKey()).getProfileId()[0].getUniqueId();
         // getOrDefault returns a new list that is not yet in the map, so the put below is needed.
         // Without it, the specs for a profile seen for the first time would be lost. When two
         // disks share a profile id, their backings are appended to the same list, so one
         // associate call covers both disks.
         List<AssociateAndApplyProfileSpec> spec = profileIdToSpecs.getOrDefault(profileId, new ArrayList<>());
         // for each backingObjectId of snapshot create an entity
         // use profileId of disk for it.
         // entityToProfileResult says which disk belongs to which profile id
         for (String backing: entry.getValue()) {
            // Every backing id becomes its own vsanObjectId entity, stamped with this vCenter's
            // uuid. All backings of a disk get the disk's profile spec. If profileIdToSpec has no
            // entry for the id, the spec is null, and associateAndApplyVsanEntities later reports
            // it as an invalid ProfileSpec.
            spec.add(new AssociateAndApplyProfileSpec(new ServerObjectRef(ServerObjectRef.ObjectType.vsanObjectId.toString(),
                                                                          backing,
                                                                             vcUuid),
                                                                             profileIdToSpec.get(profileId)));
         }
         profileIdToSpecs.put(profileId, spec);
      }
      return profileIdToSpecs;
   }

   /**
    * This method provides map of entity key to vsan object ids or fcd backing ids.
    *
    * if entity is disk chain  it returns vsan object ids of associated namespace objects.
    * if entity is fcd snapshot chain  it returns backing ids of associated namespace objects.
    *
    * @param entities
    * @return
    * @throws Exception
    */
   private Map<String, List<String>> getBackingIdsOfEntities(Collection<ServerObjectRef> entities)
                                                                           throws Exception {
      /**
       * Segregate and aggregate entities by object type in separate collection so that
       * a single backend query call can be made
       * for particular object types
       */
      Map<String, Collection<ServerObjectRef>> aggregatedEntities =
            ServerObjectRefUtils.aggregateEntityByType(entities);


      Map<String, List<String>> finalEntities =
            new HashMap<String, List<String>>();

      // Disk entities and fcd entities are resolved by separate backend queries. Entities of any
      // other type are ignored and produce no backing ids. If both queries return the same entity
      // key, the fcd result overwrites the disk result.
      Collection<ServerObjectRef> diskEntities =
            aggregatedEntities.get(ObjectType.virtualDiskId.toString());
      if (CollectionUtils.isNotEmpty(diskEntities)) {
         finalEntities.putAll(vcQuery.fetchBackingObjectIdOfVsanDiskChain(diskEntities));
      }
      Collection<ServerObjectRef> fcdEntities =
            aggregatedEntities.get(ObjectType.virtualDiskUUID.toString());
      if (CollectionUtils.isNotEmpty(fcdEntities)) {
         // The fcd ids are first mapped to their datastore URLs, and the snapshot chain backing
         // ids are then looked up through those URLs.
         finalEntities
                 .putAll(vcQuery.fetchBackingObjectIdOfVsanFcdSnapshotChain(fcdManager
                                                                            .getFcdIdToDatastoreUrl(
                                                                                                    fcdEntities)));
      }
      _log.debug("Map of entity key to snapshot backingIds = {} ", (Object)finalEntities);
      return finalEntities;
   }
}

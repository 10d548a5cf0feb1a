/*
 * Computes tag-based storage policy compliance for a batch of server object refs and records a
 * result or a fault for each entity in a shared ComplianceCheckContext. run first resolves each
 * entity's datastore, container id, placement hub and hub tags in bulk. It then checks each entity
 * on one of two paths fixed at construction. The object storage path turns each matched and
 * non-matched subprofile into a SubProfileComplianceResult. The other path folds capability
 * statuses per subprofile into a ComplianceResult and picks one by rank, leaving VAIO data service
 * capabilities out of the fold. A failure for one entity becomes a PBMFault in the context and
 * does not stop the others.
 */
package com.vmware.sps.pbm.compliance;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.pbm.compliance.ComplianceTable;
import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.util.ComplianceResultFactory;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.pbm.TagInformation;
import com.vmware.sps.pbm.TagService;
import com.vmware.sps.pbm.util.ProfileFilterResult;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.PolicyStatus;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * runnable task for the tag namesapce compliance check
 */
public class TagComplianceTask extends BaseComplianceTask {

   private static Logger _logger = LoggerFactory.getLogger(TagComplianceTask.class);
   /**
    * Supplies profile filtering, associated profiles and the per-capability tag and system label
    * checks used by both compliance paths.
    */
   protected ComplianceProcessor _complianceProcessor;
   /**
    * Entities checked by this task; both run and the datastore lookup iterate this list.
    */
   protected List<ServerObjectRef> _sorList;
   /**
    * Shared sink for everything this task produces: subprofile results, non-object compliance
    * results, and faults keyed by entity key.
    */
   private ComplianceCheckContext _context;
   private TagService _tagService;
   /**
    * Set once at construction; decides which compliance path run uses for every entity.
    */
   private boolean _isObjectBasedStorage = false;
   /**
    * Source of the VC query used for datastore and container lookups, the profile lookup by id and
    * the namespace info cache.
    */
   private ProfileProcessor _profileProcessor = null;

   /**
    * Priority order for picking a non-object result: any compliant subprofile result wins over a
    * non-compliant one, which wins over not applicable. For example, subprofile results of
    * non-compliant and compliant yield the compliant one.
    */
   private static final String[] rankedCompliance =
      { ComplianceResultFactory.COMPLIANT, ComplianceResultFactory.NON_COMPLIANT,
         ComplianceResultFactory.NOT_APPLICABLE };

   /**
    * Only stores its arguments; all remote lookups happen later in run.
    */
   public TagComplianceTask(ComplianceCheckContext complianceContext,
      ComplianceProcessor compliance, List<ServerObjectRef> list,
      boolean isObjectBasedStorage, TagService tagService, ProfileProcessor profileProcessor)
      throws Exception {
      _context = complianceContext;
      _complianceProcessor = compliance;
      _sorList = list;
      _isObjectBasedStorage = isObjectBasedStorage;
      _tagService = tagService;
      _profileProcessor = profileProcessor;
   }

   @Override
   public void run() {
      // Times the whole run; stopped in the finally block so the timing ends even if building the
      // subjects throws.
      SimpleTimeCounter counter = new SimpleTimeCounter("Running TagComplianceTask");
      try {
         _logger.debug("Running TagComplianceTask for {} entities.", _sorList.size());
         // Subjects are built in one batch before the loop, so a failure here skips the loop
         // entirely and no per-entity faults are recorded.
         List<EntitySubject> entitySubjects = getEntitySubject(_sorList);
         for (EntitySubject entitySubject : entitySubjects) {
            // The per-entity try keeps one entity's failure from aborting the rest of the batch.
            try {
               if (_isObjectBasedStorage) {
                  // specific for object storage
                  processObjectStorageTagCompliance(entitySubject);
               } else {
                  processNonObjectStorageCompliance(entitySubject);

               }
            } catch (Exception ex) {
               _logger.error("Exception while processing tag compliance for enity {}",
                  entitySubject.getEntity().getKey(), ex.getCause());
               // The exception is converted to a PBMFault and stored under the entity key, so that
               // entity ends with a fault rather than a result.
               PBMFault fault = (PBMFault) ExceptionUtil.convertToFaultType(ex, PBMFault.class);
               _context.setFaultMap(entitySubject.getEntity().getKey(), fault);
            }
         }
      } finally {
         counter.stop();
      }
   }

   /**
    * Builds an entity subject for each entity, carrying its datastore's container id, hub and tags.
    */
   private List<EntitySubject> getEntitySubject(List<ServerObjectRef> entities) {
      // Lookups are batched: entity to datastore, datastore to container id, datastore to hub and
      // hub to tags, each done once for all entities.
      Map<ServerObjectRef, ManagedObjectReference> entityDatastoreMap =
         getDatastoresForEntities(_sorList);
      List<ManagedObjectReference> datastores = Lists.newArrayList(entityDatastoreMap.values());
      Map<ManagedObjectReference, String> datastoreContainerIdMap =
         _profileProcessor.getVcQuery().querycontainerIdForDatastores(datastores);
      Map<ManagedObjectReference, PlacementHub> morefTohubs =
         PBMUtils.convertMorefToHub(datastores.toArray(new ManagedObjectReference[datastores.size()]));
      Map<PlacementHub, TagInformation[]> hubToTagsMap =
         _tagService.getMapOfAssociatedTags(Lists.newArrayList(morefTohubs.values()));
      List<EntitySubject> result = new ArrayList<EntitySubject>();
      // An entity with no datastore entry gets a null datastore, so its container id and hub come
      // back null; tags are looked up only when a hub exists, leaving tagInfo null otherwise.
      for (ServerObjectRef entity : entities) {
         ManagedObjectReference datastore = entityDatastoreMap.get(entity);
         String containerId = datastoreContainerIdMap.get(datastore);
         PlacementHub hub = morefTohubs.get(datastore);
         TagInformation[] tagInfo = null;
         if (null != hub) {
            tagInfo = hubToTagsMap.get(hub);
         }
         // The two trailing constructor arguments are passed as null; only entity and container id
         // are set here, with hub and tags added after.
         EntitySubject entitySubject = new EntitySubject(entity, containerId, null, null);
         entitySubject.setHub(hub);
         entitySubject.setTagInfo(tagInfo);
         result.add(entitySubject);
      }
      return result;
   }

   /**
    * Maps each virtual machine ref to its home datastore and each virtual disk ref to the
    * datastore holding the disk, using one VC query per kind.
    */
   private Map<ServerObjectRef, ManagedObjectReference> getDatastoresForEntities(
      List<ServerObjectRef> entities) {
      List<ServerObjectRef> vmEntities = new ArrayList<ServerObjectRef>(entities.size());
      List<ServerObjectRef> diskEntities = new ArrayList<ServerObjectRef>(entities.size());
      // Refs of any other object type fall into neither list and so get no datastore entry.
      for (ServerObjectRef ref : _sorList) {
         if (ref.getObjectType().equalsIgnoreCase(ServerObjectRef.ObjectType.virtualMachine.toString())) {
            vmEntities.add(ref);
         } else if (ref.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
            diskEntities.add(ref);
         }
      }
      Map<ServerObjectRef, ManagedObjectReference> entityDatastoreMap =
         new HashMap<ServerObjectRef, ManagedObjectReference>(_sorList.size());
      // Disk results are merged after VM results, so on a shared key the disk datastore is kept.
      entityDatastoreMap.putAll(_profileProcessor.getVcQuery().queryVmHomeDatastores(vmEntities));
      entityDatastoreMap.putAll(_profileProcessor.getVcQuery().queryVmDiskDatastores(diskEntities));
      return entityDatastoreMap;
   }

   /**
    * used to collect object storage tag compliance. For query service there is no placement calculation
    * required. We can decide compliance from Hub and namespace,capability information
    * @param entitySubject
    */
   private void processObjectStorageTagCompliance(EntitySubject entitySubject) {
      // A copy-on-write list collects the results, which are then handed to the context as a
      // whole.
      List<SubProfileComplianceResult> subCompliance =
         new CopyOnWriteArrayList<SubProfileComplianceResult>();
      // The profile filter splits the entity's subprofiles into matched and non-matched sets.
      ProfileFilterResult profileFilter = _complianceProcessor.getProfileFilterResult(entitySubject);
      // For non matched profile
      SubProfileCapabilityConstraints.SubProfile[] nonMatchedSubProfile =
         profileFilter.getNonMatchedSubProfiles();
      // Non-matched subprofiles are processed first with isProvisioned false, so their results
      // come first in the list. They yield a result only when they carry a tag or SystemLabel
      // capability.
      processSubProfileTagComplainceForObjectStorage(nonMatchedSubProfile, subCompliance, false,
         entitySubject);

      // For matched profile
      SubProfileCapabilityConstraints.SubProfile[] matchedSubProfile =
         profileFilter.getMatchedSubProfiles();
      // Matched subprofiles are treated as provisioned, so even one without tag capabilities
      // yields a compliant result.
      processSubProfileTagComplainceForObjectStorage(matchedSubProfile, subCompliance, true,
         entitySubject);
      _context.setSubProfileComplianceResult(entitySubject.getEntity(), subCompliance);
   }

   /**
    * Adds a compliance result for each given subprofile to subCompliance.
    * @param subProfiles
    * @param subCompliance
    * @param isProvisioned
    * @param entitySubject
    */
   private void processSubProfileTagComplainceForObjectStorage(
      SubProfileCapabilityConstraints.SubProfile[] subProfiles,
      List<SubProfileComplianceResult> subCompliance, boolean isProvisioned,
      EntitySubject entitySubject) {
      ServerObjectRef entity = entitySubject.getEntity();

      // Per subprofile at most one result is built and shared by all its capabilities; the
      // capability that creates it also sets its namespace.
      for (SubProfileCapabilityConstraints.SubProfile provisionedSubProfile : subProfiles) {
         CapabilityInstance[] capInstances = provisionedSubProfile.getCapability();
         List<PolicyStatus> violatedPolicies = new ArrayList<PolicyStatus>();
         SubProfileComplianceResult result = null;
         for (CapabilityInstance capInstance : capInstances) {
            // Tag namespace capabilities are checked by the processor against the entity subject,
            // which carries the hub tags.
            if (capInstance.getId().getNamespace().equals("http://www.vmware.com/storage/tag")) {
               String complainceStatus =
                  _complianceProcessor.checkTagCompliance(capInstance, entitySubject);
               if (_logger.isDebugEnabled()) {
                  _logger.debug("[processSubProfileTagComplainceForObjectStorage] "
                     + "processing tag namesapce for compliance for entity "
                     + logServerObjectRef(entity) + " and the compliance status is "
                     + complainceStatus);
               }
               // Only the first status-producing capability creates the result; later tag statuses
               // only add violated policies. Example: tags compliant then non-compliant give a
               // result created as compliant with one violated policy, which is turned
               // non-compliant after the loop.
               if (null == result) {
                  result =
                     createSubProfileComplianceResult(complainceStatus,
                        provisionedSubProfile.getName(), capInstance.getId().getNamespace(),
                        isProvisioned, _context.getAssociatedProfileId(entity));
               }
               if (complainceStatus.equals(ComplianceResultFactory.NON_COMPLIANT)) {
                  violatedPolicies.add(_complianceProcessor.createPolicy(capInstance));
               }
            } else if (capInstance.getId().getId().equals("SystemLabel")) {
               result =
                  createSubProfileComplianceResult(ComplianceResultFactory.NOT_APPLICABLE,
                     provisionedSubProfile.getName(), capInstance.getId().getNamespace(),
                     isProvisioned, _context.getAssociatedProfileId(entity));
            } else if (null == result && isProvisioned) {
               result =
                  createSubProfileComplianceResult(ComplianceResultFactory.COMPLIANT,
                     provisionedSubProfile.getName(), capInstance.getId().getNamespace(),
                     isProvisioned, _context.getAssociatedProfileId(entity));
            }

         }
         // Subprofiles that produced no result are left out of the list.
         if (null != result) {
            // A not applicable result keeps no violated policies, even if tag checks failed
            // earlier.
            if (ComplianceResultFactory.NOT_APPLICABLE.equals(result.getComplianceStatus())) {
               violatedPolicies.clear();
            } else if (violatedPolicies.size() != 0) {
               // Must be non compliant.
               result.setViolatedPolicies(violatedPolicies.toArray(new PolicyStatus[violatedPolicies
                  .size()]));
               // Any collected violation forces non-compliant, overriding the status the result
               // was created with.
               result.setComplianceStatus(ComplianceResultFactory.NON_COMPLIANT);
            }
            subCompliance.add(result);
         }
      }
   }

   /**
    * Resolves the entity's associated profiles, rates each subprofile per profile, then stores the
    * highest ranked result for the entity in the context.
    */
   private void processNonObjectStorageCompliance(EntitySubject entitySubject) throws Exception {
      ServerObjectRef sor = entitySubject.getEntity();
      Profile[] profileList = _complianceProcessor.retrieveAssciatedProfileContent(sor);
      // With no associated profiles nothing is recorded for the entity, neither a result nor a
      // fault.
      if (profileList == null || profileList.length == 0) {
         _logger.debug("No profiles associated for entity " + sor.getKey());
         return;
      }
      ComplianceResult result = null;
      for (Profile profile : profileList) {
         SubProfileCapabilityConstraints.SubProfile[] subProfileList =
            _complianceProcessor.extractCapabilitySubProfile(profile);
         // A profile without subprofiles ends the whole method at the return below, so any later
         // profiles in the list are not processed.
         if (subProfileList == null || subProfileList.length == 0) {
            _logger.debug("No sub profiles found for entity " + sor.getKey());
            // A not applicable result is recorded only for this one profile unique id; for any
            // other id nothing is stored.
            if ("f4e5bade-15a2-4805-bf8e-52318c4ce443".equals(profile.getProfileId().getUniqueId())) {
               _logger.debug(String.format(
                  "The profile %s associated with entity %s " + "is not applicable for the datastore",
                  profile.profileId.uniqueId, sor.key));
               result =
                  ComplianceResultFactory.createComplianceResult(sor, profile.profileId,
                     ComplianceResult.ComplianceStatus.notApplicable);
               _context.setNonObjectComplianceResult(sor, result);
            }
            return;
         }

         Map<SubProfileCapabilityConstraints.SubProfile, ComplianceResult> subProfileMap =
            new HashMap<SubProfileCapabilityConstraints.SubProfile, ComplianceResult>();
         // Each subprofile with capabilities starts as compliant and is then rated by
         // processSubProfileCompliance. Subprofiles without capabilities are logged and skipped,
         // so they are absent from the map.
         for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfileList) {
            _logger.debug("Processing subprofiles: " + subProfile.getName());
            CapabilityInstance[] capInstances = subProfile.getCapability();
            if (capInstances == null || capInstances.length == 0) {
               // No tag based compliance expected
               _logger
                  .warn("SubProfile " + subProfile.getName() + " has no capbility instance to process.");
            } else {
               result =
                  ComplianceResultFactory.createComplianceResult(sor, profile.profileId,
                     ComplianceResult.ComplianceStatus.compliant);
               processSubProfileCompliance(result, capInstances, entitySubject);
               subProfileMap.put(subProfile, result);
            }
         }


         // Picks by rank across this profile's subprofile results; null comes back when the map is
         // empty or no status matches a ranked one.
         ComplianceResult compliance = findSubProfileCompliance(subProfileMap, rankedCompliance);
         if (null != compliance) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("[processNonObjectStorageCompliance] compliance result "
                  + compliance.getComplianceStatus() + " for entity " + sor.getKey());
            }
            // A result is stored once for each profile that reaches this point.
            _context.setNonObjectComplianceResult(sor, compliance);
         } else {
            _logger.error("[processNonObjectStorageCompliance] compliance result "
               + " for non object storage was NULL  " + sor.getKey());
            // A null pick is reported as a PBMFault under the entity key instead of a result.
            PBMFault fault = new PBMFault();
            fault
               .setMessage("Internal error occured during non object storage tag compliance check"
                  + sor.getKey());
            _context.setFaultMap(sor.getKey(), fault);
         }
      }
   }

   /**
    * Finds the overall subprofile compliance status. The subProfileMap maps each subprofile
    * to its compliance result. The rankedStatus parameter gives the order in which the statuses
    * are checked: the first result whose status matches the highest ranked status found is
    * returned, or null if none matches.
    */
   private ComplianceResult findSubProfileCompliance(
      Map<SubProfileCapabilityConstraints.SubProfile, ComplianceResult> subProfileMap,
      String[] rankedStatus) {       
      // Statuses are tried in rank order. Within one status, the first match in the map's
      // iteration order is returned, which for a HashMap does not follow subprofile order.
      for (String complianceStatus : rankedStatus) {
         for (ComplianceResult compliance : subProfileMap.values())
            if (compliance.getComplianceStatus().equals(complianceStatus)) {
               return compliance;
            }
      }
      return null;
   }

   /**
    * Decides whether a capability belongs to a VAIO data service, which
    * processSubProfileCompliance then leaves out of the status fold.
    */
   private boolean isVAIOCapability(CapabilityInstance capInstance) throws Exception {
      String namespace = capInstance.getId().getNamespace();
      // With the dataService feature on, the namespace type comes from the policy data cache; with
      // it off, only the IOFilter namespace counts.
      if (Features.isEnabled("dataService")) {
         if ("com.vmware.storageprofile.dataservice".equals(namespace)) {
            // In case of compound vaio profile compliance id will be data service profile id
            // so, first extract the profile using that id and then first capability instance
            try {
               // For a data service capability the capability id is a profile id, so the profile
               // is loaded and the namespace of its first subprofile's first capability instance
               // decides.
               Map<String, com.vmware.spbm.domain.policy.Profile> profileMap =
                  _profileProcessor.getProfileIdsToProfiles(Sets
                     .newHashSet(capInstance.getId().getId()));
               // Exactly one profile must come back; otherwise checkArgument throws
               // IllegalArgumentException with the id in the message, which is logged and rethrown
               // below.
               Preconditions.checkArgument(profileMap != null && profileMap.size() == 1,
                  "Profile Id %s not found", capInstance.getId().getId());
               com.vmware.spbm.domain.policy.Profile profile = profileMap.get(capInstance.getId().getId());
               String capNamespace =
                  ((com.vmware.spbm.domain.policy.CapabilityInstance) ((SubProfile) profile.getChildren().get(0))
                     .getCapabilityInstances().get(0)).getNamespace().getValue();
               if (!isVAIONamespace(capNamespace)) {
                  return false; // not vaio
               }
               return true;
            } catch (Exception ex) {
               _logger.error("Exception occurred", ex);
               // Rethrown so the entity ends with a fault from run rather than a status.
               throw ex;
            }
         } else {
            return isVAIONamespace(namespace);
         }
      } else {
         if ("IOFilter".equals(namespace)) {
            return true;
         }
      }
      return false;
   }

   /**
    * True only when the cached namespace info has the external or internal VAIO data service type.
    */
   private boolean isVAIONamespace(String namespace) {
      SchemaNamespaceInfo namespaceInfo =
         _profileProcessor.getPolicyDataCache().fetchNamespaceInfo(namespace);
      if (SchemaNamespaceInfo.NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE
         .equals(namespaceInfo.getNamespaceType())
         || SchemaNamespaceInfo.NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE
            .equals(namespaceInfo.getNamespaceType())) {
         return true;// vaio api;
      }
      return false;
   }

   /**
    * Rates one subprofile's capabilities and writes the folded status, plus at most one violated
    * policy, into the given result, replacing the compliant status the caller set.
    */
   private void processSubProfileCompliance(ComplianceResult result,
      CapabilityInstance[] capInstances, EntitySubject entitySubject) throws Exception {
      Map<CapabilityInstance, String> complianceMap = new HashMap<CapabilityInstance, String>();
      ServerObjectRef sor = entitySubject.getEntity();
      for (CapabilityInstance capInstance : capInstances) {
         // The tag namespace is checked before the id, so a tag capability is never routed to the
         // SystemLabel check.
         if (capInstance.getId().getNamespace().equals("http://www.vmware.com/storage/tag")) {
            String tagCompliance =
               _complianceProcessor.checkTagCompliance(capInstance, entitySubject);
            _logger
               .trace("[processSubProfileCompliance] processing tag namesapce for compliance for entity "
                  + logServerObjectRef(sor) + " and the compliance status is " + tagCompliance);
            complianceMap.put(capInstance, tagCompliance);
         } else if (capInstance.getId().getId().equals("SystemLabel")) {
            String systemLabelCompliance =
               _complianceProcessor
                  .checkSystemLabelCompliance(capInstance, entitySubject.getEntity());
            _logger
               .trace("[processSubProfileCompliance] processing legacy namesapce for compliance for entity "
                  + logServerObjectRef(sor)
                  + " and the compliance status is "
                  + systemLabelCompliance);
            complianceMap.put(capInstance, systemLabelCompliance);
         } else {
            // VAIO capabilities get no map entry, so they do not affect the status; other non-tag
            // capabilities count as not applicable.
            if (!isVAIOCapability(capInstance)) {
               //Now process for subprofile. Compliance status will be treated as NOT_APPLICABLE
               _logger
                  .trace("[processSubProfileCompliance] processing namespace "
                     + capInstance.getId().getId() + " profile compliance" + " for entity "
                     + logServerObjectRef(sor) + " and the compliance status is NOT_APPLICABLE");
               complianceMap.put(capInstance, ComplianceResultFactory.NOT_APPLICABLE);
            }
            // No action required for vaio
         }
      }
      // Add the compliance and the match
      String complianceStatus = ComplianceResultFactory.COMPLIANT;
      // Folding starts from compliant, so a subprofile whose capabilities were all VAIO stays
      // compliant.
      ComplianceTable complianceTable = ComplianceTable.getInstance();
      CapabilityInstance instance = null;
      for (Map.Entry<CapabilityInstance, String> entry : complianceMap.entrySet()) {

         // We just collect the first non compliant policy right now.
         if (null == instance && ComplianceResultFactory.NON_COMPLIANT.equals(entry.getValue())) {
            instance = entry.getKey();
         }
         // Each capability status is combined with the running status through the shared
         // ComplianceTable.
         complianceStatus =
            complianceTable.computeComplianceStatus(complianceStatus, entry.getValue(), true);
      }
      _logger
         .trace("[processSubProfileCompliance] processing non object storage profile compliance for entity "
            + sor.getKey() + " and the compliance status is " + complianceStatus);
      result.setComplianceStatus(complianceStatus);
      // A violated policy is set only when the folded status is non-compliant and some capability
      // was itself non-compliant.
      if (complianceStatus.equals(ComplianceResultFactory.NON_COMPLIANT) && instance != null) {
         ArrayList<PolicyStatus> violatedPolicies = new ArrayList<PolicyStatus>();
         violatedPolicies.add(_complianceProcessor.createPolicy(instance));
         result.setViolatedPolicies(violatedPolicies
            .toArray(new PolicyStatus[violatedPolicies.size()]));
      }
   }

   /**
    * created subprofile compliance result
    * @param complianceStatus
    * @param name
    * @param namespace
    * @param isProvisioned
    * @param profile
    */
   private SubProfileComplianceResult createSubProfileComplianceResult(String complianceStatus,
      String name, String namespace, boolean isProvisioned, String profile) {
      // The profile id string is wrapped in a new ProfileId.
      SubProfileComplianceResult complianceResult =
         new SubProfileComplianceResult(name, namespace, isProvisioned);
      complianceResult.setComplianceStatus(complianceStatus);
      complianceResult.setProfile(new ProfileId(profile));
      return complianceResult;
   }

   /**
    * Builds a log fragment such as " Key:k ObjectType:virtualMachine Server uid:u"; a null entity
    * gives an empty string instead of throwing.
    */
   private String logServerObjectRef(ServerObjectRef entity) {
      if (entity == null) {
         return "";
      }
      StringBuilder sb = new StringBuilder();
      sb.append(" Key:");
      sb.append(entity.getKey());
      sb.append(" ObjectType:");
      sb.append(entity.getObjectType());
      sb.append(" Server uid:");
      sb.append(entity.getServerUuid());
      return sb.toString();

   }
}

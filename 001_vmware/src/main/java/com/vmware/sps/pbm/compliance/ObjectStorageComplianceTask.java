package com.vmware.sps.pbm.compliance;

import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.pbm.util.ComplianceResultFactory;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.SubProfileOwnerInfo;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.fault.VcQueryException;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.data.ComplianceSubject;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dozer.Mapper;

/**
 * The ComplianceResult is obtained for objects selected in the
 * this task. Query generation may raise VcQueryException and/or PBMFault
 * exception. In that case, all participating objects in the same provider
 * will have PBMFault exception.
 */
public class ObjectStorageComplianceTask extends BaseComplianceTask {

   private static Log _logger = LogFactory.getLog(ObjectStorageComplianceTask.class);

   // Instance services
   protected StorageService _storageService;
   protected InventoryService _inventoryService;
   protected PersistenceManager _persistenceManager;
   protected VcQuery _vcQuery;
   protected ComplianceProcessor _requirements;

   // local object members
   private PBMService _pbmService;
   private String _containerId;
   private String _containerNamespace;
   private List<ServerObjectRef> _entityList;
   private ComplianceCheckContext _context;

   private Mapper mapper = DozerBeanMapperSingleton.getInstance();
   private ProfileProcessor _profileProcessor = null;
   private Map<String, CapabilityBasedProfile> _profileIdToContentMap = new HashMap<String, CapabilityBasedProfile>();

   public ObjectStorageComplianceTask(ComplianceProcessor reqProcessor,
         StorageService storage, InventoryService inventoryService,
         ComplianceCheckContext context, String container,
         List<ServerObjectRef> list, ProfileProcessor profileProcessor)
         throws Exception {
      _storageService = storage;
      _inventoryService = inventoryService;
      _profileProcessor = profileProcessor;
      _persistenceManager = profileProcessor.getPersistenceManager();
      _vcQuery = profileProcessor.getVcQuery();
      _containerId = container;
      _entityList = list;
      _context = context;
      _pbmService = profileProcessor.getPbmService();

      /**
       * Retrieves the container namespace.
       */
      _containerNamespace = getContainerNamespace(_containerId);
      // Profile contents must be loaded here, before run() builds any subject, because both the
      // subject builders and checkForNotApplicable read generation ids and rules from this map.
      initializeProfileToContentMap(context.getEntityProfileMap().values());
   }

   private String getContainerNamespace(String containerId) throws QsQueryException {
      // The containerId parameter is ignored; the field _containerId is passed instead. A null
      // result makes the subject builders try to infer a PMEM namespace per entity.
      return PBMUtil.getContainerNamespace(_inventoryService, _persistenceManager, _pbmService, _profileProcessor, _containerId);
   }

   @Override
   public void run() {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Running ObjectStorageComplianceTask for "
               + "following entities: "
               + _entityList);
      }

      /**
       * Resolve the backingIds of the entities in VC and build the
       * compliance subjects for them.
       */

      for (ServerObjectRef sor : _entityList) {
         try {
            // Only VM and virtual-disk refs get subjects; any other object type is skipped
            // silently and receives neither a result nor a fault.
            if (sor.getObjectType().equals(
                  ServerObjectRef.ObjectType.virtualMachine.toString())) {
               createVMComplianceSubject(sor);
            } else if (sor.getObjectType().equals(
                  ServerObjectRef.ObjectType.virtualDiskId.toString())) {
               createVMDiskComplianceSubject(sor);
            }
         } catch (VcQueryException e) {
            _logger.error("[ObjectStorageComplianceTask]"
                  + " query exception "
                  + " during backingId lookup for entity "
                  + sor.getKey(), e);
            // A lookup failure marks only this entity with a fault; the remaining entities are
            // still processed.
            PBMFault fault = new PBMFault();
            fault.setMessage("Internal error occured during compliance check");
            _context.setFaultMap(sor.getKey(), fault);
            continue;
         } catch (Exception ex) {
            _logger.error("[ObjectStorageComplianceTask]" + " exception "
                  + sor.getKey(), ex);
            PBMFault fault = new PBMFault();
            fault.setMessage("Internal error occured during compliance check");
            _context.setFaultMap(sor.getKey(), fault);
            continue;
         }
      }

      Map<String, ArrayList<ComplianceSubject>> subjectMap =
            _context.getComplianceSubject();
      ArrayList<ComplianceSubject> _subjectList =
            subjectMap.get(_containerId);

      // With no subjects for this container (every entity resolved locally as Not-Applicable or
      // PMEM-compliant, or none matched), the provider is not queried at all.
      if (_subjectList== null || _subjectList.size() == 0) {
         return;
      }

      if (_logger.isDebugEnabled()) {
         StringBuilder sb = new StringBuilder();
         sb.append("[ObjectStorageComplianceTask] "
               + "query compliance container id ");
         sb.append(_containerId);
         ComplianceSubject cs = null;
         for (int i = 0; i < _subjectList.size(); i++) {
            cs = _subjectList.get(i);
            sb.append(" subject id ");
            sb.append(cs.getObjectId());
            sb.append(" profile id ");
            sb.append(cs.getProfileId());
            sb.append(" generation id ");
            sb.append(cs.getGenerationId());
            sb.append(",");
         }
         _logger.debug(sb.toString());
      }

      /**
       * Fetch compliance result for this provider from VASA service.
       * On failure the same PBMFault is set for every backingId of the
       * provider's subjects.
       */
      try {
         ComplianceResult[] complianceResults = _storageService
               .queryComplianceResult(
                     _containerId,
                     _subjectList.toArray(new ComplianceSubject[_subjectList
                           .size()
                     ]),
                     _context.getCurrentProfile()
               );
         // This only logs. A null array still reaches the loop below and throws
         // NullPointerException, which the generic catch turns into a fault on every subject of
         // the container.
         if (complianceResults == null || complianceResults.length == 0) {
            _logger
                  .error("[ObjectStorageCompliance]"
                        + " Underlying VASA service doesn't return "
                        + "compliance results for provider "
                        + _containerId);
         }

         for (ComplianceResult c : complianceResults) {
            // The uuid must be read before replaceUUIDWithKey swaps the entity, because the result
            // is stored under the backing uuid, not under the entity key.
            String uuid = c.getEntity().getKey();
            /**
             * Back fill the entity.key for the response from VASA provider.
             */
            replaceUUIDWithKey(c, _context);
            _context.setVasaComplianceResult(
                  uuid,
                  c
            );
         }
         if (_logger.isDebugEnabled()) {
            _logger.debug("[ObjectStorageCompliance] compliance results size "
                  + complianceResults.length);
         }
      } catch (PBMFault e) {
         _logger.error("[ObjectStorageCompliance] "
               + "VASA provider throw compliance check error for container "
               + _containerId, e);
         // One provider failure marks every backing id of every subject in this container with the
         // same message.
         setPBMFault(_subjectList, e.getMessage());
      } catch (Exception e) {
         _logger.error("[ObjectStorageCompliance] "
               + "VASA provider throw compliance check error for container "
               + _containerId, e);
         setPBMFault(_subjectList, e.getMessage());
      }
   }

   /**
    * 1. A profile may be associated with the entity and not have sub-profiles
    * relevant to the entity's namespace. In that case the Not-Applicable
    * status is returned.
    *
    * 2. When the entity is a VM Home with PMem rules, Not-Applicable status
    * is returned.
    *
    * @return the Not-Applicable result, or null when the entity has to be checked
    */
   private ComplianceResult
         checkForNotApplicable(
               ServerObjectRef entity,
               String containerNS
         ) throws Exception {
      // The status is built up front so every Not-Applicable return hands back the same object
      // carrying the associated profile id.
      ComplianceResult notApplicableStatus = null;

      String associatedProfileId = _context.getAssociatedProfileId(entity);
      notApplicableStatus =
            ComplianceResultFactory
                  .createComplianceResult(
                        entity,
                        new ProfileId(associatedProfileId),
                        ComplianceResult.ComplianceStatus.notApplicable
                  );

      /**
       * Whether the profile is a default PMEM/VVOL profile and whether the
       * container is of the matching type.
       */
      boolean isDefaultPmem = DefaultProfileEnums.PMEM.profileId()
            .getUniqueId().equals(associatedProfileId);
      boolean isPmemNamespace = DatastoreType.PMEM.is(containerNS);
      boolean isPmemDefaultPolicyAndNamespace = isDefaultPmem && isPmemNamespace;

      boolean isDefaultVvol = DefaultProfileEnums.VVOL.profileId().getUniqueId()
            .equals(associatedProfileId);
      // VVOL detection uses the container id prefix, case-insensitive, while PMEM detection uses
      // the namespace; for example "vvol:abc" counts as a VVOL container.
      boolean isVvolNamespace = _containerId.toUpperCase()
            .startsWith("VVOL");
      boolean isVvolDefaultPolicyAndNamespace = isDefaultVvol
            && isVvolNamespace;

      // This check comes before the others so that, with PMem disabled, any PMEM profile or PMEM
      // namespace is Not-Applicable regardless of entity type or profile content.
      if (!Features.isEnabled("PMem") && (isDefaultPmem || isPmemNamespace)) {
         /**
          * Irrespective of entity type, return not applicable status as PMem
          * feature is not enabled and entity is associated with PMem profile or
          * entity is being placed on PMem backed datastore.
          */
         _logger
               .error("PMEM feature is disabled, encountered a default pmem profile "
                     + "or container.Returning Not-Applicable status.");
         return notApplicableStatus;
      }

      // A default VVOL or PMEM profile on a container of the other kind can never apply. The
      // conditional below picks PMEM whenever isDefaultPmem is set, which is only used for the log
      // text.
      if (isDefaultVvol && !isVvolNamespace || //
            isDefaultPmem && !isPmemNamespace) {
         String profileType = isDefaultPmem ? DefaultProfileEnums.PMEM.name()
               : DefaultProfileEnums.VVOL.name();
         _logger.info(String
               .format(
                     "Entity %s of type %s is placed on a %s datastore and is associated "
                           + "with default profile type:%s, id:%s. Returning Not-Applicable status.",
                     entity.getKey(),
                     entity.getObjectType(),
                     containerNS,
                     profileType,
                     associatedProfileId
               ));
         return notApplicableStatus;
      }

      boolean isVmEntity = ServerObjectRef.ObjectType.virtualMachine.toString()
            .equals(entity.getObjectType());
      // Rule checks are skipped only for a default VVOL profile on VVOL, or a default PMEM profile
      // on PMEM for a non-VM entity; a VM Home with the default PMEM profile is still checked.
      if (!isVvolDefaultPolicyAndNamespace
            && (!isPmemDefaultPolicyAndNamespace || isVmEntity)) {
         CapabilityBasedProfile associatedProfileContent =
               _profileIdToContentMap.get(associatedProfileId);
         // If the content is missing (the profile was not returned or is not capability-based),
         // control falls through to the Not-Applicable return below.
         if (associatedProfileContent != null) {
            String msgVmHomeOnPmem = String
                  .format(
                        "Compliance: Not-Applicable Reason: Entity %s is a VM Home associated with PMEM profile. Returning compliance as not applicable.",
                        entity.getKey()
                  );
            if (Features.isEnabled("dataService")) {
               // Map to the domain profile and look up the sub-profile
               // applicable to the container's namespace.
               Profile domainProfile = mapper.map(
                     associatedProfileContent,
                     Profile.class
               );
               SubProfile applicableSubprofile =
                     domainProfile.getApplicableSubProfile(
                           containerNS,
                           _profileProcessor
                     );
               // With no applicable sub-profile the code falls through to the Not-Applicable
               // return; null means the entity still has to be checked.
               if (applicableSubprofile != null) {
                  /**
                   * A VM Home whose applicable sub-profile has rules from
                   * the PMEM namespace is not applicable.
                   */
                  if (Features.isEnabled("PMem")
                        && isVmEntity
                        && Namespace.PMEM_NS.any(applicableSubprofile
                              .getCapabilityInstances())) {
                     _logger.error(msgVmHomeOnPmem);
                     return notApplicableStatus;
                  }
                  return null;
               }
            } else {
               /**
                * A profile may be associated with the entity and not have
                * sub-profiles relevant to the entity's namespace.
                */
               SubProfileCapabilityConstraints.SubProfile[] subProfiles = PBMUtils
                     .extractSubProfiles(associatedProfileContent.getConstraints());
               // A profile with no sub-profiles at all is treated as checkable, not as
               // Not-Applicable.
               if (subProfiles == null || subProfiles.length == 0) {
                  _logger.info(String.format("The associated profile for entity %s has no sub-profiles",
                        entity.getKey()));
                  return null;
               }

               for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles) {
                  SubProfileOwnerInfo subProfileOwnerInfo = PBMUtils
                        .getSubProfileOwner(subProfile);
                  /**
                   * A sub-profile owned by the datastore's namespace means the
                   * profile is related to the datastore.
                   */
                  if (subProfileOwnerInfo.getOwner().equals(containerNS)) {
                     /**
                      * A VM Home on a PMEM namespace is not applicable.
                      */
                     if (Features.isEnabled("PMem")
                           && isVmEntity
                           && isPmemNamespace) {
                        _logger.error(msgVmHomeOnPmem);
                        return notApplicableStatus;
                     }
                     return null;
                  }
               }
            }
         }
         /**
          * Profile content is missing or has no rules from the datastore's
          * namespace.
          */
         _logger
               .error(String
                     .format(
                           "Entity %s is associated with a profile not having rules from the datastore's namespace %s. Returning compliance status as Not-Applicable. AssoicatedProfileId:%s, AssociatedProfileContent is null?:%s",
                           entity.getKey(),
                           containerNS,
                           associatedProfileId,
                           associatedProfileContent == null
                     ));
         // This is reached either when the content is missing or when no sub-profile matches the
         // namespace.
         return notApplicableStatus;

      }
      _logger
            .trace(String
                  .format(
                        "The associated profile is a VVOL/PMEM default profile and "
                              + "the entity %s of type %s is placed "
                              + "on VVOL or PMEM datastore respectively. So, this is not a candidate for "
                              + "Not-Applicable compliance status.",
                        entity.getKey(),
                        entity.getObjectType()
                  ));
      return null;
   }

   /**
    * Called when the compliance query fails. Sets a PBMFault with the given
    * message for each backing id of the ComplianceSubject list.
    *
    * @param subjectList subjects of the failed query
    * @param message fault message
    */
   private void setPBMFault(ArrayList<ComplianceSubject> subjectList,
         String message) {
      for (ComplianceSubject subject : subjectList) {
         // A subject can carry several backing ids, and each one gets its own fault instance.
         for (String backingId : subject.getObjectId()) {
            PBMFault fault = new PBMFault();
            fault.setMessage(message);
            _context.setFaultMap(backingId, fault);
         }
      }
   }

   /**
    * Create the compliance subjects for a vm obj ref.
    *
    * @param r ServerObjectRef object to be processed.
    */
   private void createVMComplianceSubject(ServerObjectRef r) throws Exception {
      String profileId = _context.getAssociatedProfileId(r);
      long generationId = 0;
      // Without a profile the generation stays 0, and the subject below is added with no profile
      // or generation set.
      if (profileId == null || profileId.length() == 0) {
         _logger.error("There was no profile associated with disk " + r.getKey());
      } else {
         // This assumes the profile id was loaded at construction; an id absent from the map
         // leaves the generation at 0 and is then reported as Not-Applicable.
         CapabilityBasedProfile cbp = _profileIdToContentMap.get(profileId);
         String genNum = cbp == null ? null : cbp.getGenerationId().toString();
         if (genNum != null && genNum.length() > 0) {
            generationId = Long.parseLong(genNum);
         }
      }

      ManagedObjectReference vm = VcInventoryUtil.getMo(
            VcInventoryUtil.Type.VirtualMachine.toString(),
            r.getKey()
      );

      String vmHome = _vcQuery.queryVmHomeUuid(vm);

      if (vmHome == null) {
         throw new VcQueryException(
               "createVMComplianceSubject: Could not retrieve vmHome"
                     + " for vm : "
                     + vm.getValue()
         );
      }
      // Map the uuid back to entity.key i.e., vmref
      _context.setObjectKey(
            vmHome,
            r
      );
      // The namespace is inferred only when the container namespace could not be resolved;
      // inferPmemNamespace can still return null.
      String containerNS = _containerNamespace == null ? inferPmemNamespace(
                  vm,
                  null
            ) : _containerNamespace;
      ComplianceResult cr = checkForNotApplicable(
            r,
            containerNS
      );
      // A local Not-Applicable result is stored under the backing uuid just like a provider
      // result, so the provider never sees this entity.
      if (cr != null) {
         _context.setVasaComplianceResult(vmHome, cr);
         // No need to process the vm and provider further.
         return;
      }

      /**
       * On PMEM every entity is reported compliant; only non-PMEM
       * namespaces are queried from the provider.
       */
      if (DatastoreType.PMEM.is(containerNS)) {
         ComplianceResult compliantResult = ComplianceResultFactory
               .createComplianceResult(
                     r,
                     new ProfileId(profileId),
                     ComplianceResult.ComplianceStatus.compliant
               );
         _context.setVasaComplianceResult(vmHome, compliantResult);
         _logger.debug("PMEM vmHome: "
               + vmHome
               + " is compliant so not adding to ComplianceSubjects for further check");
         // No need to process the vm and provider further.
         return;
      }

      ComplianceSubject subject = new ComplianceSubject();
      subject.setObjectId(new String[] { vmHome });
      if (profileId != null && profileId.trim().length() > 0) {
         subject.setProfileId(profileId);
         subject.setGenerationId(generationId);

         if (_logger.isDebugEnabled()) {
            _logger.debug("[createVMComplianceSubject] vm object :"
                  + PBMUtils.logServerObjectRef(r)
                  + " backingId:"
                  + vmHome
                  + " ProfileId :"
                  + profileId
                  + " Generationid :"
                  + generationId);
         }
      }

      _context.addComplianceSubject(
            subject,
            _containerId
      );
   }

   /**
    * Returns the container namespace unchanged unless PMem is enabled and that namespace is null.
    * In that case it returns the PMEM namespace only when the datastore of the disk (or of the VM
    * home when diskKey is null) is a PMEM type, and otherwise null.
    */
   private String inferPmemNamespace(
         ManagedObjectReference vm,
         String diskKey) {
      String containerNS = _containerNamespace;

      if (Features.isEnabled("PMem") && _containerNamespace == null) {
         _logger.warn("[inferPmemNamespace] Container Namespace is null!."
               + "Let us check if dstype can be inferred out.."
               + "for vm:"
               + vm.getValue()
               + " diskkey:"
               + diskKey);

         ManagedObjectReference datastoreMoref = diskKey != null ? _vcQuery
               .queryVmDiskDatastore(
                     vm,
                     diskKey
               ) : _vcQuery.queryVmHomeDatastore(vm);

         if (datastoreMoref != null) {
            // Now find out ds type of ds mo ref
            String dsType = _vcQuery.getDatastoreType(datastoreMoref.getValue());
            _logger.trace("[inferPmemNamespace] DS Type found :" + dsType);

            if (DatastoreType.PMEM.is(dsType)) {
               // Override container namespace with PMEM
               containerNS =
                     Namespace.PMEM_NS.getValue();
               _logger.trace("[inferPmemNamespace] Container namespace infered as :"
                     + containerNS);
            }
         }
         _logger.debug("[inferPmemNamespace] Container namespace inferred:"
               + containerNS
               + ", dsmoref:"
               + datastoreMoref);
      }
      return containerNS;
   }

   /**
    * Create the compliance subjects for a virtual disk obj ref.
    *
    * @param r ServerObjectRef object to be processed.
    */
   private void createVMDiskComplianceSubject(ServerObjectRef r)
         throws Exception {
      String profileId = _context.getAssociatedProfileId(r);
      long generationId = 0;
      if (profileId == null || profileId.length() == 0) {
         _logger.error("There was no profile associated with disk "
               + r.getKey());
      } else {
         CapabilityBasedProfile cbp = _profileIdToContentMap.get(profileId);
         String genNum = cbp == null ? null : cbp.getGenerationId().toString();
         if (genNum != null && genNum.length() > 0) {
            generationId = Long.parseLong(genNum);
         }
      }

      // The backingId key for the virtual disk will contain two parts separated
      // by ":"
      // The first part will be the vm moref value, and the second part will be
      // the disk key
      int index = r.getKey().indexOf(":");
      if (index != -1) {
         String vmId = r.getKey().substring(
               0,
               index
         );
         String diskKey = r.getKey().substring(
               index + 1,
               r.getKey().length()
         );
         String diskUUID = _vcQuery.getVirtualDiskUuid(
               vmId,
               diskKey
         );

         if (diskUUID == null) {
            throw new VcQueryException(
                  "createVMDiskComplianceSubject: could not retreive disk UUID for vm : "
                        + vmId
                        + ", and disk key : "
                        + diskKey
            );
         }
         // Map the uuid back to entity.key
         _context.setObjectKey(
               diskUUID,
               r
         );
         ManagedObjectReference vm = VcInventoryUtil.getMo(
               VcInventoryUtil.Type.VirtualMachine.toString(),
               vmId
         );
         String containerNS = _containerNamespace == null ? inferPmemNamespace(
                     vm,
                     diskKey
               ) : _containerNamespace;
         ComplianceResult cr = checkForNotApplicable(
               r,
               containerNS
         );
         if (cr != null) {
            _context.setVasaComplianceResult(diskUUID, cr);
            // No need to process the vm and provider further.
            return;
         }

         /**
          * On PMEM every entity is reported compliant; only non-PMEM
          * namespaces are queried from the provider.
          */
         if (DatastoreType.PMEM.is(containerNS)) {
            ComplianceResult compliantResult = ComplianceResultFactory
                  .createComplianceResult(
                        r,
                        new ProfileId(profileId),
                        ComplianceResult.ComplianceStatus.compliant
                  );
            _context.setVasaComplianceResult(diskUUID, compliantResult);
            _logger.debug("PMEM disk " + diskUUID + " is compliant "
                  + "so not adding to ComplianceSubjects for further check");
            // No need to process the vm and provider further.
            return;
         }

         ComplianceSubject subject = new ComplianceSubject();
         subject.setObjectId(new String[] { diskUUID });
         if (profileId != null && profileId.trim().length() > 0) {
            subject.setProfileId(profileId);
            subject.setGenerationId(generationId);

            if (_logger.isDebugEnabled()) {
               _logger.debug("[createVMDiskComplianceSubject] disk object :"
                     + PBMUtils.logServerObjectRef(r)
                     + " backingId:"
                     + diskUUID
                     + " ProfileId :"
                     + profileId
                     + " Generationid :"
                     + generationId);
            }
         }
         _context.addComplianceSubject(
               subject,
               _containerId
         );
      }
   }

   /**
    * A helper method for filling profile id to profile content mapping.
    *
    * @param storageProfiles set of profile ids
    */
   private void initializeProfileToContentMap(Collection<String> storageProfiles)
         throws Exception {
      List<ProfileId> profileIds = new ArrayList<ProfileId>();
      for (String profile : storageProfiles) {
         profileIds.add(new ProfileId(
               profile
         ));
      }

      // The blocking future makes the retrieval synchronous, so the map is complete before the
      // constructor returns.
      Future<com.vmware.vim.binding.pbm.profile.Profile[]> f = new BlockingFuture<com.vmware.vim.binding.pbm.profile.Profile[]>();
      _pbmService.getProfileManager().retrieveContent(profileIds.toArray(
            new ProfileId[profileIds.size()]
      ), f);

      com.vmware.vim.binding.pbm.profile.Profile[] result = f.get();
      if (result != null) {
         for (com.vmware.vim.binding.pbm.profile.Profile p : result) {
            // Only capability-based profiles are kept; any other profile type is left out, and
            // lookups for its id return null.
            if (p instanceof CapabilityBasedProfile) {
               CapabilityBasedProfile cbp = (CapabilityBasedProfile) p;
               if (_logger.isDebugEnabled()) {
                  _logger.debug("[initializeProfileToContentMap]"
                        + " ProfileId : "
                        + cbp.getProfileId().getUniqueId()
                        + " "
                        + " GenerationId "
                        + cbp.getGenerationId());
               }
               _profileIdToContentMap.put(
                     cbp.getProfileId().getUniqueId(),
                     cbp
               );
            }
         }
      }
   }

   /**
    * A helper method for updating the underlying storage provider compliance
    * result to include entity key in-lieu of uuid supplied as entity object ref.
    *
    * @param c compliance result returned by the provider
    * @param context compliance check context holding the uuid to entity mapping
    */
   private void
         replaceUUIDWithKey(
               ComplianceResult c,
               ComplianceCheckContext context
         ) {
      ServerObjectRef obj = context.getObjectKey(c.getEntity().getKey());
      // When the uuid has no mapping, the result keeps the provider's uuid as its entity but is
      // still stored by run().
      if (obj != null) {
         c.setEntity(obj);
         if (_logger.isDebugEnabled()) {
            _logger.debug("[ObjectStorageCompliance] response from object storage provider \n"
                  + "backingId:"
                  + c.getEntity().getKey()
                  + " \nentity:"
                  + PBMUtils.logServerObjectRef(obj)
                  + " \ncompliance result : "
                  + PBMUtils.serializePbmObject(c));
         }
      } else {
         _logger.error("Unable to find device key :"
               + c.getEntity().getKey());
      }
   }
}

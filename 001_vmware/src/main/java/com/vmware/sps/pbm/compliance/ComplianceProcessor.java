package com.vmware.sps.pbm.compliance;

import com.vmware.pbm.compliance.EntitySubject;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.pbm.util.ProfileFilterResult;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.ConstraintInstance;
import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.PolicyStatus;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates the compliance of VMs and virtual disks against their associated capability-based
 * profiles, covering namespace filtering of sub-profiles, system labels and tags. Collaborators
 * are injected through the setters and must be set before any public method is called.
 */
public class ComplianceProcessor {
   private static Logger _logger = LoggerFactory.getLogger(ComplianceProcessor.class);

   /**
    * Status strings are compared against and returned by the label and tag checks, so callers
    * receive the enum name rather than the enum value.
    */
   private final static String COMPLIANT = ComplianceResult.ComplianceStatus.compliant.toString();
   private final static String NON_COMPLIANT = ComplianceResult.ComplianceStatus.nonCompliant.toString();
   
   // injected
   private PBMService            _pbmService;
   private AdapterServer         _adapterServer;
   private InventoryService      _inventoryService;
   private VcQuery               _vcQuery;
   private PersistenceManager    _persistenceManager;
   private ProfileProcessor      _profileProcessor;

   /**
    * Separate query used only by the RISE system label lookup, while _vcQuery serves the PMem
    * datastore inference.
    */
   private VcQuery _pcQuery;


   public void setInventoryService(final InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   public void setVcQuery(final VcQuery vcQuery) {
      _vcQuery = vcQuery;
   }

   public void setPcQuery(final VcQuery vcQuery) {
      _pcQuery = vcQuery;
   }

   public void setPbmService(final PBMService pbmService) {
      _pbmService = pbmService;
   }

   public void setAdapterServer(final AdapterServer adapterServer) {
      _adapterServer = adapterServer;
   }

   public void setPersistenceManager(final PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
   }

   public void setProfileProcessor(final ProfileProcessor profileProcessor) {
      _profileProcessor = profileProcessor;
   }

   /**
    * <p>
    * Retrieves the profile filter result of the entity. The profile filter
    * result splits the sub profiles into those matching the entity's
    * container namespace and the rest.
    * </p>
    *
    * @param entitySubject
    * @return The profile filter result of the entity.
    */
   public ProfileFilterResult getProfileFilterResult(final EntitySubject entitySubject) {
      // Stays null when nothing matches or a query fails, so callers must treat null as "no filter
      // result" rather than as an empty split.
      ProfileFilterResult profileFilter = null;
      ServerObjectRef entity = entitySubject.getEntity();
      try {
         Profile[] profileList = retrieveAssciatedProfileContent(entity);
         if(profileList == null || profileList.length == 0) {
            _logger.debug("No profiles associated with entity {}", entity.getKey());
            return null;
         }

         // get vm associated with disk
         ManagedObjectReference vm = new ManagedObjectReference();
         String diskKey = null;
         // A virtual disk key is parsed into a VM id (key) and a disk key (value), so the VM is
         // resolved for both entity types and diskKey is set only for disks.
         if(entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
            KeyValue kv = PBMUtil.parseVirtualDiskKey(entity.getKey());
            vm.setType(VcInventoryUtil.Type.VirtualMachine.toString());
            vm.setValue(kv.getKey());
            diskKey = kv.getValue();
         } else {
            vm.setType(VcInventoryUtil.Type.VirtualMachine.toString());
            vm.setValue(entity.getKey());
         }

         /*
          * get the container id of the entity's storage and derive its namespace
          */
         String containerId = entitySubject.getStorageId();
         String containerNS = null;
         if(containerId != null) {
            // The id is upper-cased before the prefix test, so a lower-case vSAN id still maps to
            // the vSAN namespace without a lookup.
            if(containerId.toUpperCase().startsWith(Namespace.NS_VSAN.getValue())){
               containerNS = Namespace.NS_VSAN.getValue();
            } else {
               // look up the namespace of a non-vsan container
               containerNS = PBMUtil.getContainerNamespace(_inventoryService, _persistenceManager, _pbmService, _profileProcessor, containerId);

            }
         }
         
         // With PMem enabled and no namespace from the storage id, the namespace is inferred from
         // the type of the datastore backing the disk, or the VM home when no disk key is present.
         // Only a PMem datastore yields a namespace; any other type leaves it null.
         if (Features.isEnabled("PMem")) {
         if(containerNS == null) {
               _logger.warn("[getProfileFilterResult] Container Namespace is null!."
                     + "Hence check if dstype can be found for vm:{} disk:{}", vm.getValue(), diskKey);
            ManagedObjectReference datastoreMoref =  (diskKey != null) ? _vcQuery.queryVmDiskDatastore(vm, diskKey) :
               _vcQuery.queryVmHomeDatastore(vm);

               if (datastoreMoref != null) {
                  String dsType = _vcQuery.getDatastoreType(datastoreMoref.getValue());
                  _logger.trace("[getProfileFilterResult] DS Type found :{}", dsType);
                  if (DatastoreType.PMEM.is(dsType)) {
                     containerNS = Namespace.PMEM_NS.getValue();
               }
            }
               _logger.debug("[getProfileFilterResult] Container namespace inferred:{}, dsmoref:{}", containerNS, datastoreMoref);
         }
         }

         // Each valid requirement profile overwrites profileFilter, so with several associated
         // profiles only the last one's split is returned.
         for (Profile profile : profileList) {
            if(!(profile instanceof CapabilityBasedProfile)) {
               _logger.error("Invalid profile retrieved during processSubProfile: {}", profile.getName());
            } else {
               CapabilityBasedProfile cbp = (CapabilityBasedProfile)profile;
               if(cbp.getProfileCategory().equals(CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString()) == false) {
                  _logger.error("Invalid requirment type during processSubProfile {}",cbp.getResourceType());
               } else {
                  profileFilter = filterConstraintsWithNamespace(cbp.getConstraints(), containerNS);
               }
            }
         }
      }catch (QsQueryException e) {
         _logger.error( "Exception occured while query container id for vm : " + entitySubject.toString(), e);
      } catch (Exception e) {
         // Only the cause is logged here, which is null when the exception wraps nothing.
         _logger.error( "Exception occured while query container id for vm : " + entitySubject.toString(), e.getCause());
      }

      return profileFilter;
   }

   /**
    * Splits the sub-profiles by owner namespace. The datastore namespace is tried first, then the
    * VMW common namespace if the datastore one differs. A null namespace puts every sub-profile in
    * the non-matched list. Null or empty constraints give two empty arrays.
    */
   private ProfileFilterResult filterConstraintsWithNamespace(final CapabilityConstraints capConstraints, final String namespace) {
      _logger.trace("Started [filterConstraintsWithNamespace] namespace:{}", namespace);

      List<SubProfile> nonMatchedSubProfiles = new ArrayList<SubProfile>();
      List<SubProfile> matchedSubProfiles = new ArrayList<SubProfile>();

      // Extract sub-profiles from the capability constraints
      SubProfile[] subProfiles = PBMUtil.extractSubProfiles(capConstraints);
      // Separate sub-profiles into matched and non-matched ones
      if (subProfiles != null && subProfiles.length > 0) {
         if (namespace != null) {
            List<String> namespaces = new ArrayList<String>();
            // First check for the matching sub-profiles for datastore namespace
            namespaces.add(namespace);
            
            /*
             * If the datastore is not vmw common, then we will check if there are any
             * matching sub-profiles that belong to vmw common namespace
             */
            if(!PBMUtils.isVMWCommonNamespace(namespace)){
               namespaces.add(PBMUtils.getVMWCommonNamespace());
            } 

            for(String ns : namespaces) {
               // Both lists are reset on each namespace pass, so the result reflects only the last
               // namespace tried. The loop stops at the first pass that matches anything.
               matchedSubProfiles.clear();
               nonMatchedSubProfiles.clear();
               // Separate sub-profiles into matched and non matched ones based on namespace
               for (SubProfile subProfile : subProfiles) {
                  String subProfileOwner = null;
                  try {
                     // Get the owner/namespace of the sub profile
                     subProfileOwner =  PBMUtils.getSubProfileOwner(subProfile, _profileProcessor);
                     _logger.trace("[filterConstraintsWithNamespace]: profile name:{},ownerinfo:{}", subProfile.getName(), 
                           subProfileOwner);
                  } catch (Exception e) {
                     // When the owner cannot be resolved it stays null and the sub-profile falls
                     // into the non-matched list for every namespace.
                     _logger.warn("Exception occurred while getting the owner for sub profile {}", subProfile.getName(), e);
                  }
                  if (ns.equals(subProfileOwner)) {
                     matchedSubProfiles.add(subProfile);
                  } else {
                     nonMatchedSubProfiles.add(subProfile);
                  }
               }

               /*
                * If matchedSubProfiles is empty for the datastore namespace, then 
                * we will check if there are any sub-profiles that can match the 
                * VMW COMMON namespace
                */
               if(matchedSubProfiles.size() > 0){
                  break;
               }
               
            }
         } else {
            nonMatchedSubProfiles.addAll(Arrays.asList(subProfiles));
         }
      }

      if (_logger.isDebugEnabled()) {
         _logger.debug("Matched sub-profiles: ");
         for (SubProfile subProfile : matchedSubProfiles) {
            _logger.debug(subProfile.toString());
         }
         _logger.debug("Non-matched sub-profiles: ");
         for (SubProfile subProfile : nonMatchedSubProfiles) {
            _logger.debug(subProfile.toString());
         }
      }

      int length = (subProfiles != null) ? subProfiles.length : 0;
      // Every sub-profile lands in exactly one list, which holds because of the clears above.
      assert (matchedSubProfiles.size() + nonMatchedSubProfiles.size() == length);

      ProfileFilterResult result = new ProfileFilterResult(matchedSubProfiles.toArray(new SubProfile[matchedSubProfiles.size()]), nonMatchedSubProfiles.toArray(new SubProfile[nonMatchedSubProfiles.size()]));
      return result;
   }


   /**
    * Simply checks if a profile is associated with a given entity object
    * @param sor - Reference to the entity
    * @return true if a profile is associated with the entity
    * 		  false, otherwise
    */
   public boolean isEntityAssociatedWithProfile(ServerObjectRef sor){
      // A failed query also yields null here and so reads as "not associated".
      ProfileId[] profileList = queryAssociatedProfile(sor);
      if(profileList == null || profileList.length == 0) {
         _logger.debug("No profiles associated for entity {}", sor.getKey());
         return false;
      }
      return true;
   }

   /**
    * Retrieves the subprofiles from a capability based profile
    * @param profile - Should be of type CapabilityBasedProfile and ProfileCategoryEnum.REQUIREMENT
    * @return Subprofile objects of the profile's constraints, or null if invalid
    */
   public SubProfileCapabilityConstraints.SubProfile[] extractCapabilitySubProfile(Profile profile) {
      // extract capability constraint
      if(!(profile instanceof CapabilityBasedProfile)) {
         _logger.error("Invalid profile retrieved during processSubProfile: {}", profile.getName());
         return null;
      }
      CapabilityBasedProfile cbp = (CapabilityBasedProfile)profile;
      if(cbp.getProfileCategory().equals(CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString()) == false) {
         _logger.error("Invalid requirment type during processSubProfile {}",cbp.getResourceType());
         return null;
      }

      CapabilityConstraints constraints = cbp.getConstraints();
      if(!(constraints instanceof SubProfileCapabilityConstraints)) {
         _logger.error("Invalid requirment type during processSubProfile {}",constraints.toString());
         return null;
      }

      SubProfile[] subProfile = ((SubProfileCapabilityConstraints)constraints).getSubProfiles();
      return subProfile;
   }

   /**
    * This function retrieves all associated profiles for the given entity
    * and returns the associated profile content.
    * @param sor - reference of the entity for which the profiles are queried
    * @return Profile[] - List of profiles associated with sor
    * 	       null if there are no profiles associated
    */
   public Profile[] retrieveAssciatedProfileContent(ServerObjectRef sor) {
      // Returns null when there are no associations or the query fails. The content query can also
      // return null on failure.
      ProfileId[] profileIdList = queryAssociatedProfile(sor);
      if(profileIdList != null && profileIdList.length > 0) {
         return queryContent(profileIdList);
      }
      return null;
   }


   /**
    * Checks whether the entity carries the system label required by the
    * given capability instance.
    * @param cap - Capability instance specifying the system label to compare with
    * @param sor - Server object reference for the entity.
    * @return the compliance status, or null if the capability is not a valid system label
    */
   public String checkSystemLabelCompliance(CapabilityInstance cap,ServerObjectRef sor){

      // is this a system label, if not return null
      if(cap.getId().getId().equals("SystemLabel") == false) {
         return null;
      }

      ConstraintInstance[] constraint = cap.getConstraint();
      // Exactly one constraint with exactly one property is required. Any other count, including
      // more than one, is treated as invalid and yields null.
      if(constraint.length != 1) {
         _logger.error("No constraints for capabilityInstance '{}'", cap.getId());
         return null;
      } 
      PropertyInstance[] propInstance = constraint[0].getPropertyInstance();
      if(propInstance.length != 1){
         _logger.error("No property instances for capabilityInstance '{}'", cap.getId());
         return null;
      } 
      String systemLabel = (String)propInstance[0].getValue();
      _logger.debug("Legacy system label for the entity {} is '{}'", sor.getKey(), systemLabel);

      String[] entitySystemLabels = null;
      // Without RISE, a label unknown to the inventory is non-compliant before the entity is
      // queried. With RISE, the labels come from the entity's datastore.
      if (Features.isEnabled("RISE") == false) {
         if (_inventoryService.isSystemLabelPresent(systemLabel) == false) {
            return NON_COMPLIANT;
         }
         entitySystemLabels = queryAssociatedSystemLabelUsingIS(sor);
      } else {
         entitySystemLabels = queryAssociatedSystemLabel(sor);
      }

      if (entitySystemLabels != null) {
         for (String entitySystemLabel : entitySystemLabels) {
            // Matching ignores case.
            if(entitySystemLabel.equalsIgnoreCase(systemLabel)) {
               _logger.debug("System label {} for entity {} compliance status is {}", systemLabel,sor.getKey(), COMPLIANT);
               return COMPLIANT;
            }
         }
      }

      _logger.debug("System label {} for entity {} compliance status is {}", systemLabel,sor.getKey(), NON_COMPLIANT);
      return NON_COMPLIANT;
   }

   /**
    * Check the tag based capability compliance of the entity
    * <p>
    * @param capInstance Capability instance
    * @param entitySubject Entity along with Tags to be checked for compliance
    * @return COMPLIANT if tag based capability satisfies the constraint
    * otherwise return NON_COMPLIANT
    */
   public String checkTagCompliance(CapabilityInstance capInstance,
         EntitySubject entitySubject) {
      ServerObjectRef entity = entitySubject.getEntity();
      // Returns null rather than a status when the namespace is not the tag namespace, so callers
      // must distinguish "not applicable" from non-compliant.
      if (capInstance.getId().getNamespace().equals("http://www.vmware.com/storage/tag") == false) {
         _logger.error("Check tag compliance returned with non matching namespace {} for entity {}", capInstance.getId().getNamespace() , entity.toString());
         return null;
      }
      // Check if there is a matching tag for the entity.
      if (PBMUtil.matchingTag(capInstance, entitySubject.getTagInfo(), null)) {
         _logger.trace("Tag based capability for {} is compliant", entity.getKey());
         return COMPLIANT;
      }
      _logger.trace("Tag based capability for {} is not compliant", entity.getKey());
      return NON_COMPLIANT;
   }

   /**
    * Creates policy from the given capability instance and puts it into the
    * expected value of the PolicyStatus.
    * @param capInstance - Capability instance belonging to a profile
    * @return PolicyStatus containing newly created policy to be compared with the entity
    */
   public PolicyStatus createPolicy(CapabilityInstance capInstance) {
      // Get constraint instance
      ConstraintInstance[] constraint = capInstance.getConstraint();

      PolicyStatus policy = new PolicyStatus();
      // Converting the sub-profile policy into capability instance
      CapabilityInstance expectedCapInstance = new CapabilityInstance();
      expectedCapInstance.setId(capInstance.getId());
      // The constraint array is shared with the source instance, not copied.
      expectedCapInstance.setConstraint(constraint);
      policy.setExpectedValue(expectedCapInstance);

      return policy;
   }
   
   /**
    * Validate the profile Id
    * @param profileId - Profile Id to be validated
    * @throws InvalidArgument
    */
   public void validateProfile(ProfileId profileId)throws InvalidArgument{

      if(profileId == null){
         _logger.error("Invalid profileId: {}", profileId);
         throw new InvalidArgument("profileId");
      }
      // Called for its side effect of resolving the profile; the returned value is discarded.
      PBMUtil.getProfile(_pbmService, profileId);
   }

   /**
    * <p>
    * Routine to call PBM service to get list of profile associated with an Entity.
    * </p>
    * @param sor the entity
    * @return array of associated profile ids
    */
   private ProfileId[] queryAssociatedProfile(ServerObjectRef sor) {
      // The call blocks until the profile manager completes the future. On interruption or failure
      // it logs and returns null.
      Future<ProfileId[]> f = new BlockingFuture<ProfileId[]>();
      _pbmService.getProfileManager().queryAssociatedProfile(sor, f);
      ProfileId[] id = null;
      try {
         id = f.get();
      } catch (InterruptedException e) {
         _logger.error("Exception occured during query assocaited profile ", e);
      } catch (ExecutionException e) {
         _logger.error("Exception occured during query assocaited profile ", e);
      }
      return id;
   }

   /**
    * <p>
    * Routine to call PBM service to retrieve the content of an array of profiles.
    * </p>
    * @param profileId array of profile ids
    * @return array of profiles
    */
   private Profile[] queryContent(ProfileId[] profileId) {
      Future<Profile[]> f = new BlockingFuture<Profile[]>();
      _pbmService.getProfileManager().retrieveContent(profileId, f);
      Profile[] profiles = null;
      try {
         profiles = f.get();
      } catch (InterruptedException e) {
         _logger.error("QueryContent failed with ", e);
      } catch (ExecutionException e) {
         _logger.error("QueryContent failed with ", e);
      }
      return profiles;
   }

   /**
    * Supports only VM and virtual disk entities; every other type returns null. A disk key that is
    * not numeric makes parseInt throw NumberFormatException.
    */
   private String[] queryAssociatedSystemLabelUsingIS(
         ServerObjectRef ref) {

      if (ref.getObjectType().equals(
            ServerObjectRef.ObjectType.virtualMachine.toString())) {
         ManagedObjectReference mor = new ManagedObjectReference();
         mor.setType(ref.getObjectType());
         mor.setValue(ref.getKey());

         String systemLabel = _inventoryService
               .getSystemLabelCapabilityForVM(mor);
         _logger.debug("System label for the entity vm {} is '{}'",
               ref.getKey(), systemLabel);
         if (systemLabel == null) {
            return null;
         } else {
            return new String[] { systemLabel };
         }
      }

      if (ref.getObjectType().equals(
            ServerObjectRef.ObjectType.virtualDiskId.toString())) {
         KeyValue kv = PBMUtil.parseVirtualDiskKey(ref.getKey());

         String vmMor = kv.getKey();
         int diskKey = Integer.parseInt(kv.getValue());

         ManagedObjectReference vm = new ManagedObjectReference();
         vm.setType(ServerObjectRef.ObjectType.virtualMachine.toString());
         vm.setValue(vmMor);

         VirtualMachineDiskImpl disk = new VirtualMachineDiskImpl();
         disk.setVm(vm);
         disk.setDiskKey(diskKey);

         String systemLabel = _inventoryService
               .getSystemLabelCapabilityForVMDisk(disk);
         _logger.debug("System label for the entity disk {} is {}",
               ref.getKey(), systemLabel);
         if (systemLabel == null) {
            return null;
         } else {
            return new String[] { systemLabel };
         }
      }

      _logger.debug("System label not found for the entity {}",
            ref.getKey());
      return null;
   }

   private String[] queryAssociatedSystemLabel(
         ServerObjectRef ref) {

      ManagedObjectReference datastoreMoref = null;

      if (ref.getObjectType().equals(
            ServerObjectRef.ObjectType.virtualMachine.toString())) {
         ManagedObjectReference vm = new ManagedObjectReference(
               VcInventoryUtil.Type.VirtualMachine.toString(),
               ref.getKey());
         datastoreMoref = _pcQuery.queryVmHomeDatastore(vm);
      } else if (ref.getObjectType().equals(
            ServerObjectRef.ObjectType.virtualDiskId.toString())) {
         KeyValue kv = PBMUtil.parseVirtualDiskKey(ref.getKey());
         ManagedObjectReference vm = new ManagedObjectReference(
               VcInventoryUtil.Type.VirtualMachine.toString(),
               kv.getKey());
         // The disk key is passed as a string here, unlike the integer used in the inventory
         // lookup.
         datastoreMoref = _pcQuery.queryVmDiskDatastore(vm, kv.getValue());
      }

      if (datastoreMoref == null) {
         return null;
      }

      List<String> associatedSystemLabels = PBMUtil.getSystemLabels(
            datastoreMoref, _pcQuery, _persistenceManager);

      _logger.debug("System labels for the entity {} are: {}",
            ref.getKey(), associatedSystemLabels);

      return associatedSystemLabels
            .toArray(new String[associatedSystemLabels.size()]);
   }
}

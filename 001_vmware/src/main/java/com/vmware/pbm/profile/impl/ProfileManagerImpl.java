/*
 * Serves the storage policy (profile) manager API. Each public method takes its arguments plus a
 * VMODL Future and completes that future with a result or a converted fault; a few argument checks
 * throw directly instead. Profile reads fan out to the registered profile providers. Association
 * reads combine the local association service with the registered association providers. Writes go
 * through the capability profile creator and are followed by VC notifications and event tasks.
 * Default-profile, data-service-policy and FCD rules are checked before updates, deletions and
 * associations. applyAssociated and applyProfile turn associations into VM reconfigure specs and
 * start one reconfigure task per VM. The replication manager and the IO filter cache are injected
 * through setters after construction.
 */
package com.vmware.pbm.profile.impl;

import com.google.common.base.Preconditions;
import com.vmware.pbm.capability.CapabilityMetadataManagerService;
import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.pbm.event.VpxdEventPosterTask;
import com.vmware.pbm.fcd.FcdHelper;
import com.vmware.pbm.profile.AssociationProviderRegistryService;
import com.vmware.pbm.profile.AssociationService;
import com.vmware.pbm.profile.CapabilityBasedProfileCreatorService;
import com.vmware.pbm.profile.DefaultProfileService;
import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.pbm.profile.ProfileService;
import com.vmware.pbm.profile.ProfileToIOFilterInfoCache;
import com.vmware.pbm.profile.VCNotificationService;
import com.vmware.pbm.prov.PreProvisionService;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.PbmTaskExecutor;
import com.vmware.pbm.util.PolicyService;
import com.vmware.pbm.util.ProfileLock;
import com.vmware.pbm.util.Properties;
import com.vmware.pbm.util.VmDiskUtils;
import com.vmware.pbm.util.VmVdiskPair;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.StorageMain;
import com.vmware.sps.vp.IoFilterCapabilityInfo;
import com.vmware.vim.binding.impl.vim.vm.ConfigSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.DefinedProfileSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.ProfileSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.replication.ReplicationSpecImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.association.provider.AssociationProvider;
import com.vmware.vim.binding.pbm.association.provider.AssociationProviderInfo;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.fault.DuplicateName;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.fault.ProfileStorageFault;
import com.vmware.vim.binding.pbm.fault.ResourceInUse;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.ApplyProfileOutcome;
import com.vmware.vim.binding.pbm.profile.AssociateOp;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileUpdateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ChangeAssociationOp;
import com.vmware.vim.binding.pbm.profile.DataServiceToPoliciesMap;
import com.vmware.vim.binding.pbm.profile.DefaultProfileInfo;
import com.vmware.vim.binding.pbm.profile.IofilterInfo;
import com.vmware.vim.binding.pbm.profile.PmemPolicyInfo;
import com.vmware.vim.binding.pbm.profile.PolicySummaryResult;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ProfileOperationOutcome;
import com.vmware.vim.binding.pbm.profile.ProfileToIofilterMap;
import com.vmware.vim.binding.pbm.profile.QueryProfileResult;
import com.vmware.vim.binding.pbm.profile.QueryProfileResultInternal;
import com.vmware.vim.binding.pbm.profile.QueryVasaPolicyResult;
import com.vmware.vim.binding.pbm.profile.ReconfigOutcome;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.UserAuth;
import com.vmware.vim.binding.pbm.profile.VmAssociations;
import com.vmware.vim.binding.pbm.profile.provider.DatastoreSpaceStatistics;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.pbm.replication.QueryReplicationGroupResult;
import com.vmware.vim.binding.pbm.replication.ReplicationManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.util.VmomiUtil;
import com.vmware.vim.storage.common.util.VpxdConfig;
import com.vmware.vim.storage.common.util.VpxdSSOConnectionFactory;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.server.ServerFuture;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.ArrayUtils;
import org.dozer.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both the VMODL ProfileManager interface and the internal ProfileService.
 * validateConstraints passes this instance to PBMUtils as the ProfileService, so both roles share
 * the same providers and services.
 */
public class ProfileManagerImpl implements ProfileManager, ProfileService {

   /**
    * Fallback user id handed to the profile creator whenever getCurrentUserId cannot read a user
    * from a server session.
    */
   private static final String DEFAULT_USER_ID = "Administrator";

   private static Logger _log = LoggerFactory.getLogger(ProfileManagerImpl.class);

   /**
    * Managed object reference for this manager. It is built by initMoref in the constructor and
    * returned unchanged by _getRef.
    */
   private ManagedObjectReference _moRef = null;
   private final ProfileProviderRegistryService _profProviderReg;
   private final CapabilityBasedProfileCreatorService _capabilityProfileCreator;
   private final CapabilityMetadataManagerService _capabilityMetadataMgr;
   private final AssociationService _associationService;
   private final AssociationProviderRegistryService _associationProviderReg;
   private final DefaultProfileService _defaultProfileService;
   private final PbmTaskExecutor _taskExecutor;
   private final VCNotificationService _vcNotificationService;
   private final PolicyService _policyService;
   private final PreProvisionService preProvisionService;
   private final FcdHelper fcdHelper;

   // Vendor UUID of the IOFilter capabilities
   private static final String iofVendorUuid = "com.vmware.iofilters";

   /**
    * Entity types accepted for association by validateEntity.
    * removeDuplicateEntitesAndValidateType also accepts datastores on top of these, and
    * virtualDiskUUID is accepted only when the FCD feature is on.
    */
   private static final Set<String> validEntityTypesForAssociations = new HashSet<>();
   static {
      validEntityTypesForAssociations.add(ServerObjectRef.ObjectType.virtualMachine.toString());
      validEntityTypesForAssociations.add(ServerObjectRef.ObjectType.virtualDiskId.toString());
   }

   /**
    * Set through setReplicationManager and read only on the data service paths of applyAssociated
    * and createReconfigSpecs, so it must be set before those run with the feature enabled.
    */
   private ReplicationManager _replicationManager;

   /**
    * Set through its setter. update and delete invalidate entries in it before changing a profile,
    * and queryIOFiltersFromProfileId reads from it, so it must be set before any of these is
    * called.
    */
   private ProfileToIOFilterInfoCache profileToIOFilterInfoCache;

   /**
    * initMoref touches only _moRef and static helpers, so calling it before the injected fields
    * are assigned does not depend on them.
    */
   public ProfileManagerImpl(ProfileProviderRegistryService profProviderReg,
         CapabilityBasedProfileCreatorService capabilityProfileCreator,
         CapabilityMetadataManagerService capabilityMetadataMgr,
         AssociationService associationService,
         AssociationProviderRegistryService associationProviderReg,
         DefaultProfileService defaultProfileService,
         PbmTaskExecutor taskExecutor,
         VCNotificationService vcNotificationService,
         PolicyService policyService,
         PreProvisionService preProvService,
         FcdHelper fcdHelper) {
      //Init the ProfileManager MoRef
      initMoref();

      _profProviderReg = profProviderReg;
      _capabilityProfileCreator = capabilityProfileCreator;
      _capabilityMetadataMgr = capabilityMetadataMgr;
      _associationService = associationService;
      _associationProviderReg = associationProviderReg;
      _defaultProfileService = defaultProfileService;
      _taskExecutor = taskExecutor;
      _vcNotificationService = vcNotificationService;
      _policyService = policyService;
      preProvisionService = preProvService;
      this.fcdHelper = fcdHelper;
   }

   /**
    * Init the MO reference for the ProfileManager
    */
   public void initMoref() {
      // create/initialize ProfileManager MoRef
      _moRef = new ManagedObjectReference();
      // The type is the WSDL name that the VMODL type map registers for ProfileManager, and the
      // value is a fixed string. Every instance therefore builds an equal reference for a given
      // server GUID.
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(ProfileManager.class).getWsdlName());
      _moRef.setValue("ProfileManager");
      _moRef.setServerGuid(PBMUtils.getServerGuid());
   }

   /** {@inheritDoc} */
   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   public void setReplicationManager(ReplicationManager replManager) {
      _replicationManager = replManager;
   }

   public void setProfileToIOFilterInfoCache(ProfileToIOFilterInfoCache cache) {
      this.profileToIOFilterInfoCache = cache;
   }

   public ProfileToIOFilterInfoCache getProfileToIOFilterInfoCache() {
      return profileToIOFilterInfoCache;
   }

   /** {@inheritDoc} */
   @Override
   public void fetchResourceType(Future<ResourceType[]> f) {
      // A null list from the metadata manager is passed on as a null result rather than an empty
      // array, unlike fetchVendorInfo.
      List<ResourceType> resTypes = _capabilityMetadataMgr.fetchResourceTypes();
      if (resTypes == null) {
         f.set(null);
      } else {
         f.set(resTypes.toArray(new ResourceType[0]));
      }
   }

   /**
    * A null resourceType passes. Only a non-null type other than STORAGE fails, and then the
    * InvalidArgument is already set on f, so callers must return without touching f again.
    */
   private boolean isValidResourceType(ResourceType resourceType, Future<?> f) {
      if (resourceType != null
            && !resourceType.getResourceType().equals(Profile.ResourceType.STORAGE.toString())) {
         f.setException(ExceptionUtil.createInvalidArgumentException(
               "ResourceType must be specified as STORAGE", "resourceType"));
         return false;
      }
      return true;
   }

   @Override
   public void fetchVendorInfo(ResourceType resourceType,
                  Future<CapabilityObjectSchema.VendorResourceTypeInfo[]> f) {
      // On an invalid type the fault is already on f, so the method returns without setting a
      // result.
      if (!isValidResourceType(resourceType, f)) {
         return;
      }
      List<CapabilityObjectSchema.VendorResourceTypeInfo> resTypes =
         _capabilityMetadataMgr.fetchVendorInfo(resourceType);
      // A null list becomes an empty array here, so a successful call never completes with null.
      if (resTypes == null) {
         f.set(new CapabilityObjectSchema.VendorResourceTypeInfo[0]);
      } else {
         f.set(resTypes.toArray(new CapabilityObjectSchema.VendorResourceTypeInfo[0]));
      }
   }

   /** {@inheritDoc} */
   @Override
   public void fetchCapabilityMetadata(ResourceType resourceType, String vendorUuid,
                           Future<CapabilityObjectMetadataPerCategory[]> f) {
      // Metadata is requested without the data service flag and without a constraint filter, the
      // same flags buildIofilterInfoMapWithoutDsp uses. The result is then trimmed before it is
      // returned.
      if (isValidResourceType(resourceType, f)) {
         List<CapabilityObjectMetadataPerCategory> resTypes =
            _capabilityMetadataMgr.fetchCapabilityMetadataPerCategory(resourceType,
                  vendorUuid, false, null);
         if (resTypes == null) {
            // A null list completes f with no value rather than with an empty array.
            f.set();
         } else {
            // Capabilities in the com.vmware.storageprofile.std namespace are stripped before
            // returning, and categories left with nothing are dropped entirely.
            removeCapabilityFromList("com.vmware.storageprofile.std", resTypes);
            f.set(resTypes.toArray(new CapabilityObjectMetadataPerCategory[0]));
         }
      }
   }

   /**
    *
    * @param namespace: The namespace of the PropertyMetadata to be removed from the capabilityList
    * @param capabilityList: The List containing CapabilityObjectMetadataPerCategory Objects
    */
   private void removeCapabilityFromList(String namespace, List<CapabilityObjectMetadataPerCategory>
                                                                          capabilityList) {
      // Works in place on the caller's list and on each category's metadata array. The array is
      // copied into a mutable list for removal and written back only when something was removed.
      // Example: a category holding metadata in namespaces VSAN, std and VSAN loses its std entry
      // and gets a new two-element array, while a category whose only entry is in std is removed
      // from the list.
      Iterator<CapabilityObjectMetadataPerCategory> it = capabilityList.iterator();
      while (it.hasNext()) {
         CapabilityObjectMetadataPerCategory parentObject = it.next();
         CapabilityMetadata[] metadataArr = parentObject.getCapabilityMetadata();
         List<CapabilityMetadata> metadataList = new ArrayList<CapabilityMetadata>(
                                                                      Arrays.asList(metadataArr));
         Iterator<CapabilityMetadata> itMetadata = metadataList.iterator();
         boolean isArrayChanged = false;
         while (itMetadata.hasNext()) {
            CapabilityMetadata metadata = itMetadata.next();
            // Matching is on the namespace of the capability id only, compared as an exact,
            // case-sensitive string.
            String namespaceLocal = metadata.getId().namespace;
            if (namespace.equals(namespaceLocal)) {
               itMetadata.remove();
               isArrayChanged = true;
            }
         }
         // A category that ends up empty is removed from the outer list, including one whose array
         // was empty to begin with.
         if (metadataList.isEmpty()) {
            it.remove();
         } else if (isArrayChanged) {
            CapabilityMetadata[] metadataResizedArr =
               metadataList.toArray(new CapabilityMetadata[metadataList.size()]);
            parentObject.setCapabilityMetadata(metadataResizedArr);
         }

      }

   }

   /** {@inheritDoc} */
   @Override
   public ProfileId createProfileForUpgrade(CapabilityBasedProfileCreateSpec createSpec) throws
         InvalidArgument, ProfileStorageFault, Exception, PBMFault {

      // The spec is serialised only when debug logging is on, so the cost is not paid otherwise.
      if (_log.isDebugEnabled()) {
         _log.debug("[createProfileForUpgrade] Creating profile: {}", PBMUtils.serializePbmObject(createSpec));
      }

      // Only STORAGE is accepted. The check throws instead of using a future because this method
      // returns its result directly.
      if (!createSpec.getResourceType().getResourceType().equals(
            ResourceTypeEnum.STORAGE.toString())) {
         _log.error("[createProfileForUpgrade] Invalid resourceType : {}",
                     createSpec.getResourceType().getResourceType());
         throw new InvalidArgument("resourceType");
      }

      try {
         // getCurrentUserId reads a user only from a ServerFuture. For any other future it returns
         // DEFAULT_USER_ID.
         String userId = getCurrentUserId(new ClientFutureImpl());
         ProfileId id = _capabilityProfileCreator.create(createSpec, userId);
         _log.debug("[createProfileForUpgrade] Profile created: {}", id);
         return id;
      } catch (DuplicateName e) {
         // A DuplicateName means a profile with this name already exists. Instead of failing, the
         // code looks that profile up and returns its id, so a repeated upgrade call yields the
         // existing profile.
         _log.info("[createProfileForUpgrade] profile with the same name exists as {}",
               createSpec.getName());
         Future<ProfileId[]> fpIdArray = new ClientFutureImpl();
         try {
            // Lists every STORAGE requirement profile id, loads their content, and then matches on
            // the profile name.
            queryProfile(new ResourceType(ResourceTypeEnum.STORAGE.toString()),
               CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString(), fpIdArray);
            ProfileId pids[] = fpIdArray.get();
            Future<com.vmware.vim.binding.pbm.profile.Profile[]> fprofileArray = new ClientFutureImpl();
            retrieveContent(pids, fprofileArray);
            com.vmware.vim.binding.pbm.profile.Profile profileArray[] = fprofileArray.get();
            for (com.vmware.vim.binding.pbm.profile.Profile profile : profileArray) {
               // Names are compared exactly and case-sensitively, and the first match wins.
               if (profile.getName().equals(createSpec.getName())) {
                  _log.info("[createProfileForUpgrade] Returning profileId {}",
                              profile.getProfileId());
                  return profile.getProfileId();
               }
            }
         } catch (Exception ex) {
            // Failures of the lookup itself are logged and rethrown unchanged.
            _log.error("[createProfileForUpgrade] Exception occured during duplicate profile handling", ex);
            throw ex;
         }
         // Reached when the name clash was reported but no requirement profile with that name is
         // found. For example, a profile of another category with the same name is not part of the
         // requirement list queried above.
         PBMFault fault = new PBMFault();
         fault.setMessage("[createProfileForUpgrade] Could not find the duplicate profile with name " +
                           createSpec.getName());
         throw fault;
      }
   }

   /** {@inheritDoc} */
   public void create(CapabilityBasedProfileCreateSpec createSpec, Future<ProfileId> f) {
      // Validation failures from the category and resource check are set on f at once. After that
      // the two branches differ: data service policies are mapped to a domain profile and
      // persisted directly, while other categories go through the capability profile creator with
      // the caller's user id.
      _log.trace("[create] Try to create CapabilityBasedProfile {} based on the given spec", createSpec);
      try {
         validateCreateSpecCategoryAndResource(createSpec.category, createSpec.resourceType.resourceType);
      } catch (RuntimeFault e) {
         _log.error("RuntimeFault occured during create profile: ", e);
         f.setException(e);
         return;
      }
      if (CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY.toString().equals(createSpec.category)) {
         // This is a data service profile creation request, map it to a domain profile
         // and persist it.
         try {
            Mapper mapper = DozerBeanMapperSingleton.getInstance();
            // Dozer maps the VMODL create spec to the domain Profile. updateLineOfService then
            // needs exactly one sub-profile with at least one capability; Guava's checkArgument
            // throws IllegalArgumentException otherwise, which is reported as InvalidArgument
            // below.
            Profile profile = mapper.map(createSpec, Profile.class);
            validateConstraints(createSpec.getConstraints(), createSpec.getCategory());
            profile = updateLineOfService(profile);
            // The second argument is false here and true in updateDataServiceProfile.
            _capabilityProfileCreator.persist(profile, false);

            ProfileId id = new ProfileId(profile.getProfileId());
            // A null old-constraints argument marks this as a new policy for the IO filter change
            // notification. Deletion passes null as the new constraints instead.
            _vcNotificationService.updateIOFilterPolicyChange(id, null, createSpec.getConstraints());
            f.set(id);
            _log.debug("Profile created: {}", id);
         } catch (IllegalArgumentException e) {
            // IllegalArgumentException is caught before RuntimeException because it is a subclass.
            // In the other order it would be reported as RuntimeFault.
            _log.error("IllegalArgumentException occured during create profile: ", e);
            ExceptionUtil.setFutureException(e, f, InvalidArgument.class);
         } catch (RuntimeException e) {
            _log.error("RuntimeException occured during create profile: ", e);
            ExceptionUtil.setFutureException(e, f, RuntimeFault.class);
         } catch (DuplicateName e) {
            // DuplicateName keeps its own class, so clients can tell a name clash from other
            // failures.
            _log.error("DuplicateName exception occured during create profile: ", e);
            ExceptionUtil.setFutureException(e, f, e.getClass());
         } catch (Exception e) {
            _log.error("Failed to create profile: ", e);
            ExceptionUtil.setFutureException(e, f, ProfileStorageFault.class);
         }
      } else {
         try {
            // For requirement profiles the constraints are checked against capability metadata and
            // then by PBMUtils against the policy service, before anything is written.
            validateConstraints(createSpec.getConstraints(), createSpec.getCategory());
            PBMUtils.validateCapabilityProfile(createSpec.getConstraints(), _policyService);
            // The user id comes from the caller's server session when f is a ServerFuture,
            // otherwise from DEFAULT_USER_ID.
            String userId = getCurrentUserId(f);
            ProfileId id = _capabilityProfileCreator.create(createSpec, userId);

            // A failure in the notification reaches the catch blocks after the profile has already
            // been stored.
            _vcNotificationService.updateIOFilterPolicyChange(id, null, createSpec.getConstraints());
            f.set(id);
            _log.debug("Profile created: {}", id);
         } catch (RuntimeException e) {
            _log.error("RuntimeException occured during create profile: ", e);
            ExceptionUtil.setFutureException(e, f, RuntimeFault.class);
         } catch (DuplicateName e) {
            _log.error("DuplicateName Exception occured during create profile: ", e);
            ExceptionUtil.setFutureException(e, f, e.getClass());
         } catch (Exception e) {
            _log.error("Failed to create profile: ", e);
            ExceptionUtil.setFutureException(e, f, ProfileStorageFault.class);
         }
      }
   }

   /**
    * Throws instead of using a future; create catches these as RuntimeFault. The resource type
    * must be exactly STORAGE, so a null type fails too. A null category is accepted; otherwise
    * only DATA_SERVICE_POLICY or REQUIREMENT is allowed, and DATA_SERVICE_POLICY also needs the
    * dataService feature.
    */
   private void validateCreateSpecCategoryAndResource(String category, String resourceType) {
      // Only support storage resource type.
      if (!ResourceTypeEnum.STORAGE.toString().equals(resourceType)) {
         throw ExceptionUtil.createInvalidArgumentException("Invalid resource type", "createSpec");
      }

      if (category == null) {
         // No category specified, nothing more to check.
         return;
      }

      // Check the category validity.
      if (!CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY.toString().equals(category)
            && !CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString().equals(category)) {
         throw ExceptionUtil.createInvalidArgumentException("Profile category is not allowed", "createSpec");
      }

      if (CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY.toString().equals(category)) {
         validateFeatureDataServiceEnabled();
      }
   }

   /**
    * Allows name and description only when they are null or equal to the fixed default texts.
    * Constraints are allowed only as a single rule set whose capabilities all use the VSAN
    * namespace. The constraints are cast to SubProfileCapabilityConstraints, so another constraint
    * type fails with a ClassCastException, which update reports as RuntimeFault. Example: two
    * sub-profiles fail; one sub-profile with a VSAN capability and a capability in another
    * namespace fails on the latter.
    */
   private void validateVsanSystemDefaultProfileUpdate(CapabilityBasedProfileUpdateSpec updateSpec)
                                                                 throws InvalidArgument {
      // One fault object is shared by every branch; only its message differs.
      InvalidArgument fault = new InvalidArgument();
      fault.setInvalidProperty("updateSpec");
      if (updateSpec.getName() != null
            && !"vSAN Default Storage Policy".equals(updateSpec.getName())) {
         String msg = "Updating Virtual SAN default profile name is not allowed." ;
         fault.setMessage(msg);
         _log.error(msg);
         throw fault;
      } else if (updateSpec.getDescription() != null
            && !("Storage policy used as default for vSAN datastores".equals(updateSpec.getDescription()))) {
         String msg = "Updating Virtual SAN default profile description is not allowed.";
         fault.setMessage(msg);
         _log.error(msg);
         throw fault;
      } else if (updateSpec.getConstraints() != null) {
         SubProfileCapabilityConstraints subProfileConstraints =
                  (SubProfileCapabilityConstraints)updateSpec.getConstraints();
         SubProfileCapabilityConstraints.SubProfile[] subProfiles = subProfileConstraints.getSubProfiles();
         if (subProfiles.length != 1) {
            String msg = "Multiple rule-sets in Virtual SAN default profile are not allowed.";
            fault.setMessage(msg);
            _log.error(msg);
            throw fault;
         } else {
            SubProfileCapabilityConstraints.SubProfile vsanSubProfile = subProfiles[0];
            CapabilityInstance[] capInstances = vsanSubProfile.getCapability();
            for (CapabilityInstance capInstance : capInstances) {
               if (!"VSAN".equals(capInstance.getId().getNamespace())) {
                  String msg = "Non Virtual SAN rules in Virtual SAN default profile are not allowed.";
                  fault.setMessage(msg);
                  _log.error(msg);
                  throw fault;
               }
            }
         }
      }
   }

   /**
    * Only matters when the constraints change and the profile is the default for at least one hub.
    * In that case a throwaway profile carrying the id and the new constraints is checked against
    * those hubs.
    */
   private void validateDefaultRequirementProfileUpdate(ProfileId profileId,
            CapabilityBasedProfileUpdateSpec updateSpec)
         throws InvalidArgument, ProfileStorageFault {
      if (updateSpec.getConstraints() == null) {
         _log.debug("Not validating the constraints as its not set for profileId: {}", profileId);
         return;
      }
      PlacementHub assignedHubs[] = _defaultProfileService.getAssignedHubs(profileId);
      if (assignedHubs.length == 0) {
         _log.debug("There is no hub with default profile ID: {}", profileId);
         return;
      }
      _log.debug("Profile ID: {} is the default profile for the hubs: {}. " +
            "Need to validate if the namespace match occurs.", profileId, assignedHubs);
      CapabilityBasedProfile updatedProfile = new CapabilityBasedProfile();
      updatedProfile.setProfileId(profileId);
      updatedProfile.setConstraints(updateSpec.getConstraints());

      try {
         _defaultProfileService.validateDefaultPolicyForHubs(updatedProfile, assignedHubs);
      } catch (PBMFault e) {
         // A PBMFault from the hub check is converted so callers see a ProfileStorageFault,
         // matching the declared throws.
         ProfileStorageFault fault = (ProfileStorageFault) ExceptionUtil.convertException(e,
               ProfileStorageFault.class);
         throw fault;
      }
   }

   /**
    * Validate the update of a default profile.
    */
   protected void validateDefaultProfileUpdate(ProfileId profileId,
         CapabilityBasedProfileUpdateSpec updateSpec)
   throws InvalidArgument, ProfileStorageFault {
      // The unique id is mapped to a DefaultProfileEnums value. A PMem id first requires the PMem
      // feature. VVOL and PMem defaults reject any update, and one fixed unique id is routed to
      // the vSAN default checks. Every other profile goes through the hub checks, which do nothing
      // unless the profile is assigned as a default to some hub.
      String uniqueId = profileId.getUniqueId();
      DefaultProfileEnums defaultProfileEnum = DefaultProfileEnums.getEnum(uniqueId);
      if (DefaultProfileEnums.PMEM == defaultProfileEnum) {
         Features.throwInvalidIfDisabled("PMem");
      }

      if (DefaultProfileEnums.VVOL == defaultProfileEnum
            || DefaultProfileEnums.PMEM == defaultProfileEnum) {
         InvalidArgument fault = new InvalidArgument();
         fault.setInvalidProperty("updateSpec");
         String msg = "Updating " + defaultProfileEnum.name() + " default profile is not allowed.";
         fault.setMessage(msg);
         _log.error(msg);
         throw fault;
      } else if ("aa6d5a82-1c88-45da-85d3-3d74b91a5bad"
               .equals(profileId.getUniqueId())) {
            validateVsanSystemDefaultProfileUpdate(updateSpec);
      } else {
         validateDefaultRequirementProfileUpdate(profileId, updateSpec);
      }
   }

   /**
    * Builds a new domain profile instead of changing the given one. It copies the profile through
    * Profile.Builder and sets the line of service that the policy service reports for the
    * namespace of the first capability in the only sub-profile. Both checkArgument calls throw
    * IllegalArgumentException for a profile with zero or several sub-profiles or with no
    * capabilities.
    */
   private Profile updateLineOfService(Profile dataServiceProfile) {
      Preconditions.checkArgument(dataServiceProfile.getChildren().size() == 1);
      Preconditions.checkArgument(((SubProfile) dataServiceProfile.getChildren().get(0))
            .getCapabilityInstances().size() > 0);
      /*
       * Return the 1st capability's line of service as the data service profile's line of service.
       */
      String dspNamespace = ((com.vmware.spbm.domain.policy.CapabilityInstance) ((SubProfile) dataServiceProfile
            .getChildren().get(0)).getCapabilityInstances().get(0)).getNamespace().getValue();

      String lineOfService = _policyService.getLineOfService(dspNamespace);
      Profile.Builder profileBuilder = new Profile.Builder(dataServiceProfile);
      profileBuilder.lineOfSerivce(lineOfService);
      return profileBuilder.build();
   }

   /**
    * Edits origProfile in place and writes it back as a whole, so fields the spec leaves null keep
    * their stored values. Example: generation id 4 becomes 5 when constraints change, a null
    * generation id becomes 0, and a name-only change leaves the generation id as is. The future is
    * set only at the end, so any exception leaves it to update's catch blocks.
    */
   private void updateDataServiceProfile(ProfileId profileId, CapabilityBasedProfile origProfile,
         CapabilityBasedProfileUpdateSpec updateSpec, Future<Void> f) throws Exception {
      if (updateSpec.getName() != null) {
         origProfile.setName(updateSpec.getName());
      }
      if (updateSpec.getDescription() != null) {
         origProfile.setDescription(updateSpec.getDescription());
      }

      Long newGenId = null;
      if (updateSpec.getConstraints() != null) {
         origProfile.setConstraints(updateSpec.getConstraints());
         newGenId = origProfile.getGenerationId() != null ? origProfile.getGenerationId() + 1 : 0L;
         origProfile.setGenerationId(newGenId);
      }
      final Mapper mapper = DozerBeanMapperSingleton.getInstance();
      Profile profile = mapper.map(origProfile, Profile.class);
      // The line of service is recomputed on every update because new constraints may change the
      // namespace of the first capability.
      profile = updateLineOfService(profile);
      _capabilityProfileCreator.persist(profile, true);

      if (updateSpec.getConstraints() != null) {
         // The constraints changed, so the parent storage policies
         // referencing this profile are updated as well.
         Future<DataServiceToPoliciesMap[]> future = new ClientFutureImpl();
         // Goes through the public queryParentStoragePolicies, which repeats the feature check.
         // With one id passed, the first map entry belongs to this profile. A fault set on that
         // future surfaces from get and reaches update's handlers.
         queryParentStoragePolicies(new ProfileId[] { profileId }, future);
         DataServiceToPoliciesMap[] map = future.get();
         ProfileId[] parentIds = map[0].parentStoragePolicies;
         if (parentIds != null && parentIds.length > 0) {
            // Parent storage policies are refreshed only when the constraints changed and at least
            // one parent references this profile.
            _capabilityProfileCreator.updateParentStoragePolicies(parentIds);
         }
      }
      f.set();
   }

   /** {@inheritDoc} */
   public void update(ProfileId profileId, CapabilityBasedProfileUpdateSpec updateSpec,
                                                               Future<Void> f) {
      // A spec with nothing set completes at once, without reading the profile or checking
      // anything.
      if (updateSpec.getName() == null && updateSpec.getDescription() == null
            && updateSpec.getConstraints() == null) {
         f.set();
         return;
      }

      CapabilityBasedProfile origProfile = null;
      try {
         // retrieveContentInt returns null unless exactly one profile is found, and null fails the
         // instanceof check. A missing id is therefore reported as the same InvalidArgument.
         com.vmware.vim.binding.pbm.profile.Profile profile = retrieveContentInt(profileId);
         if (!(profile instanceof CapabilityBasedProfile)) {
            _log.error("[update] Original profile {} is invalid", profileId.getUniqueId());
            String message = "Profile " +  profileId.getUniqueId() + " is invalid";
            InvalidArgument fault = ExceptionUtil.createInvalidArgumentException(message, "profileId");
            ExceptionUtil.setFutureException(fault, f,
                  fault.getClass());
            return;
         }

         origProfile = (CapabilityBasedProfile) profile;
         // Constraints are validated against the stored profile's category; the spec carries no
         // category, so update cannot change it.
         validateConstraints(updateSpec.getConstraints(), origProfile.getProfileCategory());

         if (CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY.toString()
               .equals(origProfile.getProfileCategory())) {
            // Data service policies need the feature enabled, and updateDataServiceProfile sets f
            // itself on success.
            validateFeatureDataServiceEnabled();
            updateDataServiceProfile(profileId, origProfile, updateSpec, f);
         } else {
            if (updateSpec.getConstraints() != null) {
               PBMUtils.validateCapabilityProfile(updateSpec.getConstraints(), _policyService);
            }
            // Default-profile rules run after capability validation and before the cache is
            // touched, so a rejected update leaves the IO filter cache unchanged.
            validateDefaultProfileUpdate(profileId, updateSpec);

            // The cached IO filter info is dropped before the write, so later reads rebuild it
            // from the new constraints.
            profileToIOFilterInfoCache.invalidate(profileId.getUniqueId());

            String userId = getCurrentUserId(f);
            _capabilityProfileCreator.update(profileId, updateSpec, userId);

            CapabilityConstraints origConstraints = (origProfile != null) ? origProfile.getConstraints() : null;
            // Both the old and new constraints are passed, so the notifier sees what changed in
            // the IO filter rules.
            _vcNotificationService.updateIOFilterPolicyChange(profileId, origConstraints,
                  updateSpec.getConstraints());
            f.set();
         }
         // Notify the name change to vSphere clients only after completing the update in PBM db.
         if (updateSpec.getName() != null) {
            // The event task is submitted after f is set. It runs on the task executor as a child
            // of the current operation context.
            Callable<Void> task =
                  VpxdEventPosterTask.createUpdateEventTask(profileId, updateSpec.getName());
            _taskExecutor.submitEventTask(TaskDecoratorUtil.wrapOpContext(
                  task, TaskSubmitType.CHILD));
         }
      } catch (IllegalArgumentException e) {
         _log.error("IllegalArgumentException occured during update profile: ", e);
         ExceptionUtil.setFutureException(e, f, InvalidArgument.class);
      } catch (RuntimeException e) {
         _log.error("Runtime exception occurred during update: ", e);
         ExceptionUtil.setFutureException(e, f, RuntimeFault.class);
      } catch (Exception e) {
         _log.error("Exception occurred during update: ", e);
         ExceptionUtil.setFutureException(e, f, ProfileStorageFault.class);
      }
   }

   /**
    * Asks the metadata manager for STORAGE metadata, filtered for data service policies when the
    * category says so and narrowed by the constraints. An empty result means nothing can match and
    * is rejected. PBMUtils then checks the constraints against that metadata, with this manager
    * passed as the ProfileService. Both failures are thrown as InvalidArgument without a throws
    * clause.
    */
   private void validateConstraints(CapabilityConstraints constraints, String category) {
      final ResourceType storageResource = new ResourceType();
      storageResource.setResourceType(ResourceTypeEnum.STORAGE.toString());
      // A null category counts as not a data service policy.
      boolean dataServicePolicy = false;
      if (category != null) {
         dataServicePolicy =
               CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY.toString().equals(category);
      }
      List<CapabilityObjectMetadataPerCategory> metadata =
         _capabilityMetadataMgr.fetchCapabilityMetadataPerCategory(storageResource, null,
               dataServicePolicy, constraints);
      if (metadata == null || metadata.size() == 0) {
         _log.error("No capability metadata exists in the system");
         throw ExceptionUtil.createInvalidArgumentException(
               "No capability metadata exists in the system", "constraints");
      } else {
         if (!PBMUtils.validateCapabilityConstraints(constraints, metadata, this)) {
            _log.error("Invalid capability constraints");
            throw new InvalidArgument("subprofiles");
         }
      }
   }

   /**
    * Rejects any built-in default profile by its unique id, after the PMem feature check for a
    * PMem id. It then rejects a profile still assigned as the default of any hub with a
    * ResourceInUse named by the unique id.
    */
   private void validateDefaultProfileDeletion(ProfileId profileId)
            throws InvalidArgument, ProfileStorageFault, ResourceInUse {
      DefaultProfileEnums defaultProfileEnum =
               DefaultProfileEnums.getEnum(profileId.getUniqueId());
      if (DefaultProfileEnums.PMEM == defaultProfileEnum) {
         Features.throwInvalidIfDisabled("PMem");
      }

      if (DefaultProfileEnums.isDefaultProfile(profileId.getUniqueId())) {
         InvalidArgument fault = new InvalidArgument();
         fault.setInvalidProperty("profileIds");
         String msg = "Deletion of " + defaultProfileEnum.name() + " default profile is not allowed.";
         fault.setMessage(msg);
         _log.error(msg);
         throw fault;
      }
      // A profile that is the default one for any hubs cannot be deleted.
      PlacementHub assignedHubs[] = _defaultProfileService.getAssignedHubs(profileId);
      // An empty hub list means no default assignment, so deletion may proceed.
      if (assignedHubs.length == 0) {
         return;
      }
      String errMsg = String.format("Cannot delete profile ID: %s as it is default profile for "
               + "existing hubs.", profileId.getUniqueId());
      _log.error("{} {}", errMsg, assignedHubs);
      ResourceInUse fault = new ResourceInUse();
      fault.setName(profileId.getUniqueId());
      fault.setMessage(errMsg);
      throw fault;
   }

   /**
    * Helper method to check whether a profile is safe to delete
    *
    * @param profileId the profile to be deleted.
    * @param errors capturing validation errors during the check.
    *
    * @return true if it is safe to be deleted; otherwise false.
    */
   private boolean canDelete(ProfileId profileId, List<ProfileOperationOutcome> errors) {
      // Checks run in a fixed order: default-profile rules, existence, category rules, entity
      // associations, then FCD associations. The first failure is added to errors as that
      // profile's outcome instead of being thrown. Data service policies must have the feature
      // enabled and no parent storage policies. Other capability-based profiles must be
      // requirement profiles, and profiles of other types skip the category checks.
      try {
         _log.debug("Check whether can delete profile {}", profileId);

         validateDefaultProfileDeletion(profileId);

         // Fetch the profile to check its category.
         com.vmware.vim.binding.pbm.profile.Profile profile = retrieveContentInt(profileId);
         // Null also covers several profiles coming back for one id, because the single-id lookup
         // returns null unless exactly one profile is found.
         if (profile == null) {
            _log.error("Profile {} does not exist.", profileId);
            InvalidArgument fault = new InvalidArgument();
            fault.setMessage("Profile " +  profileId + " does not exist.");
            errors.add(new ProfileOperationOutcome(profileId, fault));
            return false;
         }

         if (profile instanceof CapabilityBasedProfile) {
            CapabilityBasedProfile capProfile = (CapabilityBasedProfile)profile;
            if (capProfile.getProfileCategory().equals(
                  CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY.toString())) {
               try {
                  validateFeatureDataServiceEnabled();
               } catch (NotSupported e) {
                  errors.add(new ProfileOperationOutcome(profileId, e));
                  return false;
               }
               // Check whether the data service policy is referenced by
               // other storage policies.
               List<DataServiceToPoliciesMap> policyMap = _associationService
                     .queryParentStoragePolicies(new ProfileId[] { profileId });
               // Only the first map entry is read because exactly one id was asked about.
               if (policyMap != null && policyMap.size() > 0) {
                  ProfileId[] ids = policyMap.get(0).parentStoragePolicies;
                  if (ids != null && ids.length > 0) {
                     _log.debug("Profile {} is still referenced by {} profiles.",
                           profileId, ids.length);
                     ResourceInUse fault = new ResourceInUse();
                     fault.setName(profileId.getUniqueId());
                     errors.add(new ProfileOperationOutcome(profileId, fault));
                     return false;
                  }
               }
            } else if (!capProfile.getProfileCategory().equals(
                        CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString())) {
               // Verify this is a requirement profile.
               _log.error("Profile {} is not a requirement profile : {}",
                  profileId, capProfile.getProfileCategory());
               InvalidArgument fault = new InvalidArgument();
               fault.setMessage("Profile " +  profileId + " is not a requirement profile.");
               errors.add(new ProfileOperationOutcome(profileId, fault));
               return false;
            }
         }
         // Check whether the profile is associated with any entity
         ServerObjectRef[] objectRefs = _associationService.queryAssociatedEntity(profileId, null);
         // Only the local association service is consulted here, not the association providers.
         if (objectRefs != null && objectRefs.length > 0) {
            _log.error("Profile {} is still associated with {} entities.",
                  profileId, objectRefs.length);
            ResourceInUse fault = new ResourceInUse();
            fault.setName(profileId.getUniqueId());
            errors.add(new ProfileOperationOutcome(profileId, fault));
            return false;
         }

         // Check whether the profile is still referenced by any FCD.
         List<UUID> fcdIds = Features.isEnabled("FCD") ?
               fcdHelper.getAssociatedFcds(profileId) : Collections.<UUID>emptyList();
         // FCD associations are checked only when the FCD feature is on. Otherwise an empty list
         // makes the check pass.
         int numAssociatedFcds = fcdIds.size();
         if (numAssociatedFcds > 0) {
            _log.error("Profile {} is still associated with {} FCD entities.",
               profileId, numAssociatedFcds);
            ResourceInUse fault = new ResourceInUse();
            fault.setName(profileId.getUniqueId());
            fault.setMessage("Profile is still associated with FCD entities");
            errors.add(new ProfileOperationOutcome(profileId, fault));
            return false;
         }

         // No referencing parents, or associations with entities or FCDs
         return true;
      } catch (Exception e) {
         _log.error("canDelete check failed: ", e);
         Exception ex;
         // ResourceInUse from validateDefaultProfileDeletion keeps its class. Other unchecked
         // exceptions become RuntimeFault and checked ones become ProfileStorageFault.
         if (e instanceof ResourceInUse) {
            ex = ExceptionUtil.convertException(e, e.getClass());
         } else if (e instanceof RuntimeException) {
            ex = ExceptionUtil.convertException(e, RuntimeFault.class);
         } else {
            ex = ExceptionUtil.convertException(e, ProfileStorageFault.class);
         }
         errors.add(new ProfileOperationOutcome(profileId, ex));
         return false;
      }
   }

   /** {@inheritDoc} */
   public void delete(ProfileId[] profileIds, Future<ProfileOperationOutcome[]> f) {
      // Validates every id, deletes those that passed, notifies about the ones actually deleted,
      // and returns only the failures.
      _log.debug("Deleting Profiles: {}", (Object)profileIds);
      // Lock all profiles for deletion
      Set<String> profilesToLock = new HashSet<>();
      // Unique ids go into a set, so a repeated id is locked once, though canDelete still runs for
      // each occurrence in the array.
      for (ProfileId profileId : profileIds) {
         profilesToLock.add(profileId.uniqueId);
      }
      try {
         // Locks are taken before any check and released in finally. They cover the checks, the
         // deletion and the notifications alike.
         ProfileLock.lock(profilesToLock);

         List<ProfileId> profilesToBeDeleted = new ArrayList<>();
         List<ProfileOperationOutcome> errors = new ArrayList<>();
         for (ProfileId profileId : profileIds) {
            if (canDelete(profileId, errors)) {
               profilesToBeDeleted.add(profileId);
            }
         }

         // With nothing deletable, no content is read and the creator is not called; f still gets
         // the canDelete failures.
         if (profilesToBeDeleted.size() > 0) {
            // Keep track of the contents of the profiles that are going to be deleted so
            // that we can notify the same to vSphere clients later, when needed.
            Map<String, CapabilityBasedProfile> profileContentsToBeDeleted =
                                                       new HashMap<>(profilesToBeDeleted.size());
            // Content is read before deletion so the IO filter notification can carry the old
            // constraints, and the cache entry is dropped here too. A read failure only means no
            // IO filter notification for that profile.
            for (ProfileId profileId : profilesToBeDeleted) {
               try {
                  com.vmware.vim.binding.pbm.profile.Profile profile = retrieveContentInt(profileId);
                  if (profile instanceof CapabilityBasedProfile) {
                     profileContentsToBeDeleted.put(profileId.uniqueId, (CapabilityBasedProfile)profile);
                     profileToIOFilterInfoCache.invalidate(profileId.getUniqueId());
                  }
               } catch (Exception e) {
                  _log.warn("Will not notify VC since contents of this profile is unavailable: {}",
                                                                                    profileId);
               }
            }

            // errors is passed on, so deletion failures join the canDelete failures in one list.
            _capabilityProfileCreator.delete(profilesToBeDeleted.toArray(new ProfileId[0]), errors);

            // Every id with an outcome in errors counts as failed. Ids rejected by canDelete are
            // not in profilesToBeDeleted anyway, so only deletion failures change which events are
            // posted.
            List<String> failedToDelete = new ArrayList<>();
            for (ProfileOperationOutcome error : errors) {
               failedToDelete.add(error.getProfileId().getUniqueId());
            }

            postDeleteEvents(profilesToBeDeleted, profileContentsToBeDeleted, failedToDelete);
         }

         // The result holds only failures; an empty array means every requested profile was
         // deleted.
         f.set(errors.toArray(new ProfileOperationOutcome[0]));
      } finally {
         // Unlock all profiles
         ProfileLock.unlock(profilesToLock);
      }
   }

   /**
    * Helper method to notify vSphere clients about the
    * successfully deleted profiles.
    *
    * @param profilesToBeDeleted profiles which are supposed to have been
    *              successfully deleted
    * @param profileContentsToBeDeleted map of unique-id vs. contents of the profiles
    *              deleted
    * @param failedToDelete list of unique ids which are NOT supposed to have been
    *              successfully deleted
    */
   private void postDeleteEvents(List<ProfileId> profilesToBeDeleted,
         Map<String, CapabilityBasedProfile> profileContentsToBeDeleted,
         List<String> failedToDelete) {
      // Example: A and B were to be deleted and B is in failedToDelete. Only A gets a delete event
      // and, if its content was read, an IO filter notification with its old constraints and null
      // new constraints.
      for (int i = 0; i < profilesToBeDeleted.size(); ++i) {
         ProfileId profileId = profilesToBeDeleted.get(i);
         if (!failedToDelete.contains(profileId.getUniqueId())) {
            Callable<Void> task = VpxdEventPosterTask.createDeleteEventTask(profileId);
            _taskExecutor.submitEventTask(TaskDecoratorUtil.wrapOpContext(
                  task, TaskSubmitType.CHILD));

            CapabilityBasedProfile profile = profileContentsToBeDeleted.get(profileId.uniqueId);
            // Notify the VC of IOfilter policy change, if the contents are known
            if (profile != null) {
               _vcNotificationService.updateIOFilterPolicyChange(profileId,
                     profile.getConstraints(), null);
            }
         }
      }
   }

   /** {@inheritDoc} */
   public void queryProfile(ResourceType resourceType, String profileCategory,
                                       Future<ProfileId[]> f) {
      // Each registered provider is resolved from its location URI and managed object reference
      // and asked in turn. The ids are concatenated in provider order without removing duplicates.
      // One failing provider aborts the whole query, and f gets a RuntimeFault.
      List<ProfileId> profIds = new ArrayList<ProfileId>();
      try {
         List<ProfileProviderInfo> providers = _profProviderReg.fetchProviderInfo();
         for (ProfileProviderInfo provider : providers) {
            ManagedObjectReference providerRef = provider.getProvider();
            ProfileProvider profProv =
               PBMUtils.retrieveManagedObject(new URI(provider.getLocation()),
                                   ProfileProvider.class, providerRef);
            // The provider call completes through a client future, and get blocks until that
            // provider answers.
            Future<ProfileId[]> pf = new ClientFutureImpl();
            profProv.fetchProfile(resourceType, profileCategory, pf);
            ProfileId[] pids = pf.get();
            // A provider returning null contributes nothing and does not stop the loop.
            if (pids != null) {
               profIds.addAll(Arrays.asList(pids));
            }
         }
         f.set(profIds.toArray(new ProfileId[0]));
      } catch (Exception e) {
         _log.error("Exception in query profile: ", e);
         ExceptionUtil.setFutureException(e, f, RuntimeFault.class);
      }
   }

   /** {@inheritDoc} */
   public void queryDefaultCapabilityValues(ServerObjectRef entity, String[] vvolType,
                                            Future<ProfileId[]> result) {
      // Same fan-out as queryProfile, but through fetchDefaultProfile. A RuntimeFault keeps its
      // class, and other failures become PBMFault.
      List<ProfileId> profIds = new ArrayList<ProfileId>();
      try {
         List<ProfileProviderInfo> providers = _profProviderReg.fetchProviderInfo();
         for (ProfileProviderInfo provider : providers) {
            ManagedObjectReference providerRef = provider.getProvider();
            ProfileProvider profProv =
               PBMUtils.retrieveManagedObject(new URI(provider.getLocation()),
                     ProfileProvider.class, providerRef);
            Future<ProfileId[]> idFuture = new ClientFutureImpl();
            profProv.fetchDefaultProfile(entity, vvolType, idFuture);

            ProfileId[] pids = null;
            pids = idFuture.get();
            if (pids != null) {
               profIds.addAll(Arrays.asList(pids));
            }
         }
         result.set(profIds.toArray(new ProfileId[0]));
      } catch (RuntimeFault e) {
         _log.error("Runtime exception in queryDefaultCapabilityValues: ", e);
         ExceptionUtil.setFutureException(e, result, e.getClass());
      } catch (Exception e) {
         _log.error("Exception in queryDefaultCapabilityValues: ", e);
         ExceptionUtil.setFutureException(e, result, PBMFault.class);
      }
   }

   /**
    * Given a profile and datastore, the API returns the corresponding stats on the space usage
    */
   public void querySpaceStatsForStorageContainer(ServerObjectRef datastore,
                                                  ProfileId[] capabilityProfileId,
                                                  Future<DatastoreSpaceStatistics[]> result) {
      // Providers are asked one by one and the first non-null answer is returned, so later
      // providers are not contacted. When every provider returns null, the result is null.
      try {
         List<ProfileProviderInfo> providers = _profProviderReg.fetchProviderInfo();
         for (ProfileProviderInfo provider : providers) {
            ManagedObjectReference providerRef = provider.getProvider();
            ProfileProvider profProv =
               PBMUtils.retrieveManagedObject(new URI(provider.getLocation()),
                     ProfileProvider.class, providerRef);
            Future<DatastoreSpaceStatistics[]> f = new ClientFutureImpl();
            profProv.querySpaceStatsForStorageContainer(datastore, capabilityProfileId, f);
            DatastoreSpaceStatistics[] stats = f.get();
            //Return the 1st result received from the providers.
            if (stats != null) {
               result.set(stats);
               return;
            }
         }
         _log.error("No space stats found.");
         result.set(null);
      } catch (RuntimeFault e) {
         _log.error("Runtime exception in querySpaceStatsForStorageContainer: ", e);
         ExceptionUtil.setFutureException(e, result, e.getClass());
      } catch (Exception e) {
         _log.error("Exception in querySpaceStatsForStorageContainer: ", e);
         ExceptionUtil.setFutureException(e, result, PBMFault.class);
      }
   }

   /** {@inheritDoc} */
   @Override
   public void retrieveContent(ProfileId[] profileIds,
                                       Future<com.vmware.vim.binding.pbm.profile.Profile[]> result) {
      // Missing ids surface as an InvalidArgument from retrieveContentInt. Every failure,
      // including that one, is set on result with RuntimeFault as the class.
      List<com.vmware.vim.binding.pbm.profile.Profile> profiles = null;
      try {
         profiles = retrieveContentInt(profileIds);
         result.set(profiles.toArray(new com.vmware.vim.binding.pbm.profile.Profile[0]));
      } catch (Exception e) {
         _log.error("Failed to retrieve content: ", e);
         ExceptionUtil.setFutureException(e, result, RuntimeFault.class);
      }
   }

   /**
    * Retrieve contents from multiple profile providers.
    * Input: List of profile providers
    * @param profileIds
    *    array of profile
    * @return
    *    List of profiles retrieved from the given list of profile providers
    * @throws Exception
    *    If a given profileId is invalid or missing in all the providers.
    */
   private List<com.vmware.vim.binding.pbm.profile.Profile> retrieveContentFromMultipleProviders(
         List<ProfileProvider> profileProviders, ProfileId[] profileIds) throws Exception {

      // Splits the requested ids among providers by asking each provider for its full id list and
      // claiming the requested ids it owns. An id is removed once claimed, so it goes to the first
      // provider that lists it. If any id is left unclaimed, the whole call fails. Example: for
      // ids a, b and c, with P1 listing a and P2 listing b and c, P1 gets a and P2 gets b and c;
      // if no provider lists c, the message is "Profile not found. Id: c, ".
      List<com.vmware.vim.binding.pbm.profile.Profile> profiles =
            new ArrayList<com.vmware.vim.binding.pbm.profile.Profile>();
      Set<String> inputProfileIds = new HashSet<String>();
      for (ProfileId id : profileIds) {
         String pid = id.getUniqueId();
         inputProfileIds.add(pid);
      }

      // Get a map of providers and their supported profileIds.
      HashMap<ProfileProvider, List<ProfileId>> map =
                              new HashMap<ProfileProvider, List<ProfileId>>(profileIds.length);
      for (ProfileProvider providerObj : profileProviders) {
         Future<ProfileId[]> pidsFuture = new ClientFutureImpl();
         // The null resource type and category are passed as they are, and the answer is used as
         // this provider's id list.
         providerObj.fetchProfile(null, null, pidsFuture);
         ProfileId[] providerProfileIds = pidsFuture.get();

         if (providerProfileIds != null) {
            List<ProfileId> supportedProfileIds = new ArrayList<ProfileId>();
            for (ProfileId providerProfileId : providerProfileIds) {
               // Check if the given input id is in the provider supported ids list.
               String providerProfileIdStr = providerProfileId.getUniqueId();
               if (inputProfileIds.contains(providerProfileIdStr)) {
                  inputProfileIds.remove(providerProfileIdStr);
                  supportedProfileIds.add(providerProfileId);
               }
            }
            if (supportedProfileIds.size() > 0) {
               map.put(providerObj, supportedProfileIds);
            } else {
               _log.warn("[retrieveContentFromMultipleProviders] No profiles matching provider {}",
                       providerObj._getRef());
            }
         } else {
            _log.warn("[retrieveContentFromMultipleProviders] No profiles from provider {}",
                                                          providerObj._getRef());
         }
      }

      if (inputProfileIds.size() != 0) {
         StringBuilder buf = new StringBuilder();
         buf.append("Profile not found. Id: ");
         for (String pid : inputProfileIds) {
            buf.append(pid);
            buf.append(", ");
         }
         _log.error("[retrieveContentFromMultipleProviders] " +
               "No providers found for some of the input profile ids: {}", buf);
         throw (InvalidArgument)ExceptionUtil.createInvalidArgumentException(
               buf.toString(), "profileId");
      }

      // Content is then fetched once per provider, with only its claimed ids. The map is a
      // HashMap, so the result order follows neither the input order nor the provider order.
      Iterator<Map.Entry<ProfileProvider, List<ProfileId>>> it = map.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<ProfileProvider, List<ProfileId>> entry = it.next();
         com.vmware.vim.binding.pbm.profile.Profile[] profs = fetchContentFromProvider(entry.getKey(),
               entry.getValue());
         if (profs != null) {
            profiles.addAll(Arrays.asList(profs));
         }
      }

      _log.trace("[retrieveContentFromMultipleProviders] Returning profiles {}", profiles);
      return profiles;
   }

   /**
    * Retrieve the content of the input profiles
    * @param profileIds
    *    array of profile
    * @return
    *    List of profiles retrieved
    * @throws Exception
    */
   private List<com.vmware.vim.binding.pbm.profile.Profile> retrieveContentInt(ProfileId[] profileIds)
         throws Exception {
      // Keying by unique id removes duplicate requests. When one unique id appears twice, the
      // later ProfileId object is kept.
      Map<String, ProfileId> inputProfileMap = new HashMap<String, ProfileId>(profileIds.length);
      for (ProfileId profileId : profileIds) {
         inputProfileMap.put(profileId.getUniqueId(), profileId);
      }
      Collection<ProfileId> inputProfileIds = inputProfileMap.values();

      List<ProfileProviderInfo> providers = _profProviderReg.fetchProviderInfo();
      List<ProfileProvider> profileProviders = new ArrayList<ProfileProvider>(providers.size());
      for (ProfileProviderInfo provider : providers) {
         ManagedObjectReference providerRef = provider.getProvider();
         ProfileProvider providerObj =
               PBMUtils.retrieveManagedObject(new URI(provider.getLocation()),
               ProfileProvider.class, providerRef);

         profileProviders.add(providerObj);
      }

      // Fast path: each provider in turn is asked for all requested ids, and the first non-empty
      // answer is returned as it is. An InvalidArgument, thrown directly or wrapped in an
      // ExecutionException, is taken to mean that provider cannot serve the ids, and the next one
      // is tried. Any other failure is rethrown.
      for (ProfileProvider profileProvider : profileProviders) {
         try {
            com.vmware.vim.binding.pbm.profile.Profile[] profiles =
                  fetchContentFromProvider(profileProvider, inputProfileIds);
            if (ArrayUtils.isNotEmpty(profiles)) {
               _log.trace("[retrieveContentInt] Returning profiles {}", (Object)profiles);
               return Arrays.asList(profiles);
            }
         } catch (ExecutionException | InvalidArgument e) {
            Exception actual = ExceptionUtil.unwrapExecutionException(e);
            if (actual instanceof InvalidArgument) {
               continue;
            } else {
               throw e;
            }
         }
      }
      // When no provider answers with content, the ids are split among the providers according to
      // their own id lists.
      return retrieveContentFromMultipleProviders(profileProviders,
            inputProfileIds.toArray(new ProfileId[inputProfileIds.size()]));
   }

   /**
    * Fetches Profile content from a provider for a given list of profileIds.
    *
    * @param profileProvider
    *    provider object
    * @param profileIds
    *    Collection of profileIds
    * @return Profile
    *    Array of profiles
    * @throws Exception
    */
   private com.vmware.vim.binding.pbm.profile.Profile[] fetchContentFromProvider(ProfileProvider profileProvider,
         Collection<ProfileId> profileIds) throws Exception {
      // Blocks until the provider completes the future. A fault set by the provider comes out of
      // get as an exception, which retrieveContentInt unwraps.
      Future<com.vmware.vim.binding.pbm.profile.Profile[]> contentFuture = new ClientFutureImpl();
      profileProvider.fetchContent(profileIds.toArray(new ProfileId[profileIds.size()]),
            contentFuture);

      return contentFuture.get();
   }

   /**
    * Retrieve content for a single profile id.
    * @param profileId
    * @return the profile, or null if not exactly one profile was found
    * @throws Exception
    */
   private com.vmware.vim.binding.pbm.profile.Profile retrieveContentInt(ProfileId profileId) throws Exception {
      // Used by update, canDelete, delete and buildPmemPolicyInfo, which treat null as a missing
      // or ambiguous profile.
      List<com.vmware.vim.binding.pbm.profile.Profile> profiles =
            retrieveContentInt(new ProfileId[] { profileId });
      if (profiles != null && profiles.size() == 1) {
         return profiles.get(0);
      } else {
         return null;
      }
   }

   private List<AssociationProvider> getAssociationProvider() throws
                                    URISyntaxException, Exception {
      // Returns null, not an empty list, when no association providers are registered, so every
      // caller checks for null. Each provider is resolved from its location URI and reference.
      List<AssociationProviderInfo> infos = _associationProviderReg.fetchProviderInfo();
      if (infos == null || infos.size() == 0)
         return null;
      List<AssociationProvider> providers = new ArrayList<AssociationProvider>(infos.size());
      for (AssociationProviderInfo info : infos) {
         ManagedObjectReference providerRef = info.getProvider();
         AssociationProvider prov =
            PBMUtils.retrieveManagedObject(new URI(info.getLocation()),
                                AssociationProvider.class, providerRef);
         providers.add(prov);
      }
      return providers;
   }

   private ServerObjectRef[] removeDuplicateEntitesAndValidateType(ServerObjectRef[] entities,
                                                List<QueryProfileResult> results) {
      // Null or empty input is returned unchanged. The first entity with a given key wins. An
      // entity whose type is not virtual machine, virtual disk id or datastore gets an
      // InvalidArgument result in results and is dropped. An invalid key never enters the map, so
      // each repeat of it adds another error result. The output order follows the HashMap.
      if (entities == null || entities.length < 1)
         return entities;
      Map<String, ServerObjectRef> map = new HashMap<String, ServerObjectRef>();
      for (ServerObjectRef ref : entities) {
         String key = ref.getKey();
         if (!map.containsKey(key)) {
            String objectType = ref.getObjectType();
            if (validEntityTypesForAssociations.contains(objectType)
                  || objectType.equals(ServerObjectRef.ObjectType.datastore.toString())) {
               map.put(key, ref);
            } else {
               String msg = String.format("[removeDuplicateEntitesAndValidateType] "
                                          + "Invalid entity type: %s ", objectType);
               _log.error(msg);
               InvalidArgument ex = new InvalidArgument("entity");
               ex.setMessage(msg);
               results.add(new QueryProfileResultInternal(ref, null, ex, false, false));
            }
         }
      }
      ServerObjectRef uniqueEntities[] = map.values().toArray(new ServerObjectRef[map.size()]);
      return uniqueEntities;
   }

   private ServerObjectRef[] removeDuplicateEntites(ServerObjectRef entities[]) {
      // Keeps the first entity per key. Arrays of fewer than two entries are returned as they are,
      // since they cannot hold duplicates. The output order follows the HashMap, not the input.
      if (entities == null || entities.length < 2)
         return entities;
      Map<String, ServerObjectRef> map = new HashMap<String, ServerObjectRef>();
      for (ServerObjectRef ref : entities) {
         String key = ref.getKey();
         if (!map.containsKey(key))
         map.put(key, ref);
      }
      ServerObjectRef uniqueEntities[] = map.values().toArray(new ServerObjectRef[map.size()]);
      return uniqueEntities;
   }

   /** {@inheritDoc} */
   @Override
   public void queryAssociatedProfiles(ServerObjectRef[] entities,
                                       Future<QueryProfileResult[]> f) {
      // Results from the local association service and then from each association provider are
      // appended, so an entity may appear in several results. Entities that no source answered for
      // get a result with an empty profile id array, so every valid entity appears at least once.
      // Example: for entities A and B with results only for A, B is added with no profiles.
      long starttime = System.currentTimeMillis();

      try {
         PBMUtils.checkErrorMode("queryAssociatedProfiles");

         ArrayList<QueryProfileResult> results = new ArrayList<QueryProfileResult>();
         // Input validation, remove duplicates, etc.
         ServerObjectRef uniqueEntities[] = removeDuplicateEntitesAndValidateType(entities,
               results);

         // Only the validated, de-duplicated entities go to the local service and the providers;
         // invalid ones appear only as error results.
         QueryProfileResult[] localResults =
            _associationService.queryAssociatedProfiles(uniqueEntities);
         if (localResults != null) {
            results.addAll(Arrays.asList(localResults));
         }

         List<AssociationProvider> provs = getAssociationProvider();
         if (provs != null) {
            for (AssociationProvider prov : provs) {
               long provStartTime = System.currentTimeMillis();
               Future<QueryProfileResult[]> provResultFuture = new ClientFutureImpl();
               // Providers are asked one at a time, each waiting for its answer, and the time per
               // provider is logged at debug level.
               prov.queryAssociatedProfiles(uniqueEntities, provResultFuture);
               localResults = provResultFuture.get();
               if (localResults != null) {
                  results.addAll(Arrays.asList(localResults));
               }
               long elapsedtime = System.currentTimeMillis() - provStartTime;

               _log.debug("QueryAssociatedProfiles from provider took {} ms", elapsedtime);
            }
         }

         // Keys of entities that got no result are found by starting from all keys and removing
         // those seen in results.
         Set<String> keySet = new HashSet<String>();
         // Calculate entities, which don't return profile id
         for (ServerObjectRef obj : uniqueEntities) {
            String key = obj.getKey();
            keySet.add(key);
         }
         // Remove entites, which already return profile id.
         for (QueryProfileResult ret : results) {
            if (keySet.contains(ret.getObject().getKey()))
               keySet.remove(ret.getObject().getKey());
         }

         // For the remaining key add object to the result which returns ProfileId []
         // as empty
         for (ServerObjectRef ref : uniqueEntities) {
            if (keySet.contains(ref.getKey())) {
               results.add(new QueryProfileResultInternal(ref, new ProfileId[0], null, false, false));
            }
         }
         f.set(results.toArray(new QueryProfileResult[0]));
      } catch (RuntimeFault e) {
         _log.error("Runtime exception in queryAssociatedProfiles: ", e);
         ExceptionUtil.setFutureException(e, f, e.getClass());
      } catch (Exception e) {
         _log.error("Failed to query associate profiles: ", e);
         ExceptionUtil.setFutureException(e, f, PBMFault.class);
      } finally {
         // Logged in finally, so the timing also appears when the call fails.
         long elapsedtime = System.currentTimeMillis() - starttime;
         _log.debug("QueryAssociatedProfiles took {} ms", elapsedtime);
      }
   }


   /** {@inheritDoc} */
   @Override
   public void queryAssociatedProfile(ServerObjectRef entity, Future<ProfileId[]> f) {
      try {
         ProfileId[] allIds = queryAssociatedProfileImpl(entity);
         f.set(allIds);
      } catch (RuntimeFault e) {
         _log.error("Runtime exception in queryAssociatedProfile: ", e);
         ExceptionUtil.setFutureException(e, f, e.getClass());
      } catch (Exception e) {
         _log.error("Failed to query associate profile: ", e);
         ExceptionUtil.setFutureException(e, f, PBMFault.class);
      }
   }

   /**
    * Implementation for query associated profiles.
    *
    * Collects the profile ids associated with the given entity from the association
    * service and from all association providers.
    *
    * @param entity
    *
    * @return  array of profile ids associated with the given entity.
    */
   private ProfileId[] queryAssociatedProfileImpl(ServerObjectRef entity) throws Exception {
      // Ids are concatenated without removing duplicates, so a profile known to both the local
      // service and a provider appears twice. A provider fault stops the collection and
      // propagates.
      ArrayList<ProfileId> allIds = new ArrayList<ProfileId>();
      ProfileId[] pids = _associationService.queryAssociatedProfile(entity);
      if (pids != null) {
         allIds.addAll(Arrays.asList(pids));
      }
      List<AssociationProvider> provs = getAssociationProvider();
      if (provs != null) {
         for (AssociationProvider prov : provs) {
            Future<ProfileId[]> pf = new ClientFutureImpl();
            prov.queryAssociatedProfile(entity, pf);
            pids = pf.get();
            if (pids != null) {
               allIds.addAll(Arrays.asList(pids));
            }
         }
      }

      return allIds.toArray(new ProfileId[0]);
   }

   /** {@inheritDoc} */
   public void queryAssociatedEntity(ProfileId profile, String entityType,
                                         Future<ServerObjectRef[]> f) {
      // Collects entities from the local service and from every association provider, as
      // queryAssociatedProfileImpl does for profiles; duplicates are kept.
      try {
         ArrayList<ServerObjectRef> allEntities = new ArrayList<ServerObjectRef>();
         ServerObjectRef[] entities =
            _associationService.queryAssociatedEntity(profile, entityType);
         if (entities != null) {
            allEntities.addAll(Arrays.asList(entities));
         }
         List<AssociationProvider> provs = getAssociationProvider();
         if (provs != null) {
            for (AssociationProvider prov : provs) {
               Future<ServerObjectRef[]> pf = new ClientFutureImpl();
               prov.queryAssociatedEntity(profile, entityType, pf);
               entities = pf.get();
               if (entities != null) {
                  allEntities.addAll(Arrays.asList(entities));
               }
            }
         }
         f.set(allEntities.toArray(new ServerObjectRef[0]));
      } catch (RuntimeFault e) {
         _log.error("Runtime exception in queryAssociatedEntity: ", e);
         ExceptionUtil.setFutureException(e, f, e.getClass());
      } catch (Exception e) {
         _log.error("Failed to query associated entity: ", e);
         ExceptionUtil.setFutureException(e, f, PBMFault.class);
      }
   }

   /** {@inheritDoc} */
   public void associate(ServerObjectRef entity, ProfileId profileId,
                                            ReplicationSpec spec, Future<Void> f) {
      // The entity type and the profile are both checked before any write. A profile that is
      // missing, not capability-based, or of RESOURCE category is rejected.
      try {
         validateEntity(entity);
         validateAndGetProfileForAssociation(profileId);

         // A missing server UUID is filled with the vpxd GUID on the caller's own object before it
         // is stored.
         if (entity.getServerUuid() == null) {
            entity.setServerUuid(VpxdConfig.getVpxdGuid());
         }
         _associationService.associate(entity, profileId, spec);
         f.set();
      } catch (RuntimeException e) {
         // Unchecked failures, including InvalidArgument from the checks above, are reported with
         // RuntimeFault as the class; checked ones are reported as PBMFault.
         _log.error("Runtime exception in associate profile: ", e);
         ExceptionUtil.setFutureException(e, f, RuntimeFault.class);
      } catch (Exception e) {
         _log.error("associate profile failed: ", e);
         ExceptionUtil.setFutureException(e, f, PBMFault.class);
      }
   }

   /**
    * Throws InvalidArgument for any other type. Datastores are not accepted here, unlike in
    * removeDuplicateEntitesAndValidateType.
    */
   private void validateEntity(ServerObjectRef entity) {
      String objectType = entity.getObjectType();
      if (!validEntityTypesForAssociations.contains(objectType)) {
         if (Features.isEnabled("FCD") &&
            ServerObjectRef.ObjectType.virtualDiskUUID.toString().equals(objectType)) {
            return;
         }
         String msg = String.format("Invalid entity type %s of given entity : %s ", objectType, entity);
         _log.error(msg);
         InvalidArgument ex = new InvalidArgument("entity");
         ex.setMessage(msg);
         throw ex;
      }
   }

   /**
    * Shared by associate, reconfigVmAssociations and assignDefaultRequirementProfile. Loads the
    * profile through retrieveContentInt, which already fails with InvalidArgument for an unknown
    * id. Returns it as a CapabilityBasedProfile when its category is not RESOURCE.
    */
   private CapabilityBasedProfile validateAndGetProfileForAssociation(ProfileId profileId)
                                                                      throws Exception {
      List<com.vmware.vim.binding.pbm.profile.Profile> profiles =
            retrieveContentInt(new ProfileId[] { profileId });
      if (profiles == null || profiles.size() == 0) {
         _log.error("Profile {} does not exist.", profileId);
         InvalidArgument fault = new InvalidArgument();
         fault.setInvalidProperty("profileId");
         fault.setMessage("Profile " +  profileId + " does not exist.");
         throw fault;
      }
      com.vmware.vim.binding.pbm.profile.Profile profile = profiles.get(0);
      if (profile instanceof CapabilityBasedProfile) {
         CapabilityBasedProfile capProfile = (CapabilityBasedProfile)profile;
         if (capProfile.getProfileCategory().equals(
               CapabilityBasedProfile.ProfileCategoryEnum.RESOURCE.toString())) {
            String msg = "Can't associate a 'resource' type profile.";
            _log.error(msg);
            InvalidArgument fault = new InvalidArgument();
            fault.setInvalidProperty("profileId");
            fault.setMessage(msg);
            throw fault;
         }
         return (CapabilityBasedProfile) profile;
      } else {
         String errMsg = String.format("Profile: %s" +
               "is not supported for association.", PBMUtils.serializePbmObject(profile));
         _log.error(errMsg);
         InvalidArgument fault = new InvalidArgument();
         fault.setInvalidProperty("profileId");
         fault.setMessage(errMsg);
         throw fault;
      }
   }

   /** {@inheritDoc} */
   public void dissociate(ServerObjectRef entity, ProfileId profile, Future<Void> f) {
      // Only the entity type is checked; the profile id is passed to the association service
      // without being loaded.
      try {
         validateEntity(entity);
         _associationService.dissociate(entity, profile);
         f.set();
      } catch (RuntimeFault e) {
         _log.error("dissociate failed with Runtime exception: ", e);
         ExceptionUtil.setFutureException(e, f, e.getClass());
      } catch (Exception e) {
         _log.error("dissociate failed: ", e);
         ExceptionUtil.setFutureException(e, f, PBMFault.class);
      }
   }

   /*
    * @see ProfileManager.reconfigVmAssociations
    */
   public void reconfigVmAssociations(ChangeAssociationOp[] ops, UserAuth userAuth, Future<Void> f) {
      // The public API path runs the normal change flow with the caller's auth, not the upgrade
      // migration.
      reconfigVmAssociations(ops, userAuth, false, f);
   }

   /**
    * For internal use by Upgrade.
    *
    * Migrates legacy associations made using the older approach, to the new approach.
    *
    * @param ops : A set of AssociateOp, or DissociateOp objects.
    * @param f   : Represents the outcome of the task.
    */
   @Override
   public void reconfigVmAssociationsForUpgrade(ChangeAssociationOp[] ops, Future<Void> f) {
      // No user auth in the upgrade flow.
      reconfigVmAssociations(ops, null, true, f);
   }

   /**
    * Implements changing of associations.
    *
    * @param ops             : Array of changeAssociationOp
    * @param isUpgradeFlow   : Indicates whether upgrade logic shall be executed.
    * @param userAuth        : Used for authorizing user operation. Unused if isUpgradeFlow=true.
    * @param f               : Represents the outcome of the request; set to InvalidArgument
    *                          if a profile provided doesn't exist.
    */
   private void reconfigVmAssociations(ChangeAssociationOp[] ops,
                                       UserAuth userAuth, boolean isUpgradeFlow, Future<Void> f) {
      // Holds the last profile id validated. It is used only to name the profile in the
      // RuntimeFault log.
      String id = "";
      try {
         PBMUtils.checkErrorMode("reconfigVmAssociations");

         // Validate
         List<ChangeAssociationOp> validOps = new ArrayList<ChangeAssociationOp>();
         // FCDs without an associated profile; they are added only after all
         // operations have been processed by the association service.
         List<UUID> nonAssociatedFcds = new ArrayList<>();
         // Validated profiles
         Set<String> validatedProfiles = new HashSet<String>();
         // Every op's entity type is checked first, so one bad entity fails the whole batch before
         // anything is written.
         for (ChangeAssociationOp op : ops) {
             validateEntity(op.getEntity());
            if (op instanceof AssociateOp) {
               // In the upgrade flow an associate op is skipped when the entity already has stored
               // associations, so those associations stay as stored. Dissociate ops are always
               // kept.
               if (isUpgradeFlow) {
                  ProfileId[] profileIdsFromDb = _associationService.queryAssociatedProfile(op.getEntity());
                  if (profileIdsFromDb != null && profileIdsFromDb.length != 0) {
                     // Entity already has associations, skip it.
                     continue;
                  }
               }
               AssociateOp associateOp = (AssociateOp)op;
               // FCD disk UUID ops do not carry a real profile and are rewritten to the FCD's
               // profile. When the FCD has none, its UUID is queued so fcdHelper can add
               // associations after the batch is stored.
               if (Features.isEnabled("FCD")
                  && ServerObjectRef.ObjectType.virtualDiskUUID.toString().equals(
                     op.getEntity().getObjectType())) {
                  // Modify the op to contain actual profile id to associate.
                  ProfileId fcdProfileId = modifyAssociateOpToSetFcdProfile(associateOp);
                  if (fcdProfileId != null) {
                     validOps.add(associateOp);
                  } else {
                     // The op was not rewritten on this path, so its entity key is still the FCD
                     // UUID.
                     nonAssociatedFcds.add(UUID.fromString(associateOp.getEntity().getKey()));
                  }

                  continue;
               }
               ProfileId profileId = associateOp.getProfile();
               id = profileId.getUniqueId();
               // Each distinct profile is loaded and validated once per batch, however many ops
               // name it.
               if (!validatedProfiles.contains(profileId.uniqueId)) {
                  validateAndGetProfileForAssociation(profileId);
                  validatedProfiles.add(profileId.uniqueId);
               }
            }
            validOps.add(op);
         }

         // Upgrade ops go to migrateAssociationsForUpgrade, and normal ops go to
         // changeAssociations with the user auth. Neither is called with an empty batch.
         if (isUpgradeFlow) {
            _log.debug("Associations to migrate = {}", validOps.size());
            if (validOps.size() > 0) {
               _associationService.migrateAssociationsForUpgrade(
                  validOps.toArray(new ChangeAssociationOp[0]));
            }
         } else {
            // Don't call update, if there is no entry.
            // Add entries to DB
            if (validOps.size() > 0) {
               _associationService.changeAssociations(
                  validOps.toArray(new ChangeAssociationOp[validOps.size()]),
                  userAuth);
            }
         }

         // Runs after the association change, so the queued FCDs are added only once the batch has
         // been stored.
         if (nonAssociatedFcds.size() > 0) {
            fcdHelper.addNewFcdProfileAssociations(nonAssociatedFcds);
         }

         // f is set only after every step, so a failure in any of them fails the whole call.
         f.set();
      } catch (RuntimeFault e) {
         if (!id.equals("")) {
            _log.error("Asociation is not possible for profileid: " + id, e);
         }
         ExceptionUtil.setFutureException(e, f, e.getClass());
      } catch (Exception e) {
         _log.error("Change associations operation failed: ", e);
         ExceptionUtil.setFutureException(e, f, PBMFault.class);
      }
   }

   /**
    * Processes an FCD attach <code>associateOp</code>.
    *
    * The op must carry the special profile marker and at least one disk entity. If the FCD
    * has an associated profile, the op is rewritten to associate the first disk entity with
    * that profile.
    *
    * @param associateOp
    *
    * @return   the profile id associated with the FCD, or null if it has none (in which case
    *           the op is left unchanged).
    */
   private ProfileId modifyAssociateOpToSetFcdProfile(AssociateOp associateOp) {

      // Sanity checks, on the associate-op being passed.
      if (!VmDiskUtils.isFcdAttachOp(associateOp)) {
         _log.error("Expected special <USE_CURRENT_PROFILE_ID> in AssociateOp");
         throw new InvalidArgument("Profile");
      }

      // The disk check comes after the marker check, so an op without the marker fails on Profile
      // even if it also lacks disks.
      if (associateOp.diskEntity == null || associateOp.diskEntity.length == 0) {
         _log.error("Atleast 1 disk should be present in AssociateOp");
         throw new InvalidArgument("DiskEntity");
      }

      // The entity key must be the FCD's UUID string. UUID.fromString throws
      // IllegalArgumentException for any other form, which reaches the caller's handler as a
      // PBMFault.
      UUID fcdId = UUID.fromString(associateOp.getEntity().getKey());

      // Now find the associated profile, that the disk shall be associated with.
      ProfileId fcdProfileId = fcdHelper.getAssociatedProfile(fcdId);
      if (fcdProfileId != null) {
         // We have found the profile that this disk is attached with. Associate.
         ServerObjectRef disk = associateOp.getDiskEntity()[0];
         _log.debug("Associating FCD virtual disk {} with profile {}", disk.getKey(), fcdProfileId);
         // The op is changed in place: its entity becomes the first disk, the profile becomes the
         // FCD's, and the disk list is cleared, turning it into a plain disk association.
         associateOp.setEntity(disk);
         associateOp.setProfile(fcdProfileId);
         associateOp.setDiskEntity(null);
      }

      return fcdProfileId;
   }

   /**
    * Only a ServerFuture carries the session. A NullPointerException anywhere along the
    * activation, session and auth chain is swallowed, and any null user falls back to
    * DEFAULT_USER_ID.
    */
   private String getCurrentUserId(Future<?> f) {
      String userId = null;
      if (f != null && f instanceof ServerFuture) {
         try {
            userId = ((ServerFuture)f).getActivation().getSession().getAuthData().getUser();
         } catch (NullPointerException e) {
            // In case of exceptions - use default user Id
         }
      }
      if (userId == null) {
         userId = DEFAULT_USER_ID;
      }
      return userId;
   }

   /** {@inheritDoc} */
   public void retrieveContentAsString(ProfileId profileId, PlacementHub hub,
                                       ReplicationSpec replicationSpec,
                                       Future<String> future) {
      _log.debug("[retrieveContentAsString] profileId: {}", profileId.getUniqueId());
      _log.debug("[retrieveContentAsString] hubId: {}", hub.getHubId());
      _log.debug("[retrieveContentAsString] hubType: {}", hub.getHubType());
      _log.debug("[retrieveContentAsString] replicationSpec: {}", replicationSpec);

      try {
         PBMUtils.checkErrorMode("retrieveContentAsString");

         // The pre-provision service does the work; a null answer completes the future with no
         // value.
         String res = preProvisionService.retrieveContentAsString(profileId, hub, replicationSpec);
         if (res != null) {
            future.set(res);
         } else {
            future.set();
         }
      } catch (RuntimeFault e) {
         _log.error("Runtime exception in retrieveContentAsString: ", e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
      } catch (Exception e) {
         _log.error("Exception while fetching profile content as string ", e);
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
      }

   }

   /** {@inheritDoc} */
   @Override
   public void retrieveContentAsStringBySpec(CapabilityBasedProfileCreateSpec createSpec,
   PlacementHub hub, Future<String> future) {

      // The category on the caller's spec is overwritten with REQUIREMENT before validation, so a
      // spec sent with another category is treated as a requirement profile.
      createSpec.setCategory(Profile.ProfileCategory.REQUIREMENT.name());
      _log.debug("[retrieveContentAsStringBySpec] hubId: {}", hub.getHubId());
      _log.debug("[retrieveContentAsStringBySpec] hubType: {}", hub.getHubType());
      if (_log.isDebugEnabled()) {
         _log.debug("[retrieveContentAsStringBySpec] ProfileCreateSpec Object: {}",
                 PBMUtils.serializePbmObject(createSpec));
      }
      try {
         PBMUtils.checkErrorMode("retrieveContentAsStringBySpec");

         // The spec is checked by PBMUtils against the policy service and then against capability
         // metadata, as create does for requirement profiles, but nothing is stored.
         PBMUtils.checkNullOrEmptyArgument(createSpec, "createSpec");
         PBMUtils.validateCapabilityProfile(createSpec.constraints, _policyService);
         validateConstraints(createSpec.constraints, createSpec.category);
         // Providers are tried in order and the first non-null string wins. If none answers, the
         // future completes with no value.
         List<ProfileProviderInfo> providers = _profProviderReg.fetchProviderInfo();
         for (ProfileProviderInfo provider : providers) {
            ManagedObjectReference providerRef = provider.getProvider();
            ProfileProvider profProv =
                    PBMUtils.retrieveManagedObject(new URI(provider.getLocation()),
                    ProfileProvider.class, providerRef);
            Future<String> f = new ClientFutureImpl();
            profProv.fetchContentAsStringBySpec(createSpec, hub, f);
            String res = f.get();
            _log.debug("[retrieveContentAsStringBySpec] res: {}", res);
            if (res != null) {
               future.set(res);
                return;
            }
         }
         future.set();
      } catch (RuntimeFault e) {
         _log.error("Runtime exception in retrieveContentAsStringBySpec: ", e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
      } catch (Exception e) {
         _log.error("retrieveContentAsStringBySpec failed: ", e);
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
      }
   }

   /** {@inheritDoc} */
   public void retrieveContentForHub(ProfileId profileId, PlacementHub hub,
         Future<com.vmware.vim.binding.pbm.profile.Profile> future) {
      _log.info("retrieveContentForHub API invoked for profileId {} and hub {}.",
              profileId, hub);

      // The first non-null profile from the providers is returned. The timer is stopped in finally
      // on every path.
      SimpleTimeCounter counter =
         new SimpleTimeCounter("ProfileManagerImpl: retrieveContentForHub");
      try {
         List<ProfileProviderInfo> providers = _profProviderReg.fetchProviderInfo();
         for (ProfileProviderInfo provider : providers) {
            ManagedObjectReference providerRef = provider.getProvider();
            ProfileProvider profProv =
               PBMUtils.retrieveManagedObject(new URI(provider.getLocation()),
                     ProfileProvider.class, providerRef);
            Future<com.vmware.vim.binding.pbm.profile.Profile> f = new ClientFutureImpl();
            profProv.fetchContentForHub(profileId, hub, f);
            com.vmware.vim.binding.pbm.profile.Profile res = f.get();
            _log.debug("[retrieveContentForHub] res: {}", res);
            if (res != null) {
               future.set(res);
                return;
            }
         }
         future.set();
      } catch (RuntimeFault e) {
         _log.error("Runtime exception in retrieveContentForHub: ", e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
      } catch (Exception e) {
         _log.error("retrieveContentForHub failed: ", e);
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
      } finally {
         counter.stop();
      }
   }

   /** {@inheritDoc} */
   public void applyAssociated(ServerObjectRef[] entities,
                         Boolean applyOnChildren,
                         Future<ReconfigOutcome[]> future) {
      // A null or empty array throws at once instead of failing the future.
      if (entities == null || entities.length == 0) {
         _log.debug("No entities specified.");
         throw new InvalidArgument("entities");
      }

      ArrayList<ReconfigOutcome> outcomeList = new ArrayList<ReconfigOutcome>();
      Map<String, ReplicationGroupId> entityToRgIdMap = new HashMap<String, ReplicationGroupId>();

      /*
       * In the case where data service is enabled, We need to collect replication group info
       * for all the entities to be sent as a part of reconfigure spec.
       */
      if (Features.isEnabled("dataService")) {
         // With the data service feature on, replication groups for all entities are looked up in
         // one call through a BlockingFuture. If that call fails, every entity gets an outcome
         // carrying the fault and nothing is reconfigured.
         Future<QueryReplicationGroupResult[]> rgIdFuture = new BlockingFuture<QueryReplicationGroupResult[]>();
         _replicationManager.queryReplicationGroups(entities, rgIdFuture);
         QueryReplicationGroupResult[] results = null;
         try {
            results = rgIdFuture.get();
         } catch (InterruptedException | ExecutionException e) {
            for (ServerObjectRef entity : entities) {
               ReconfigOutcome outcome = new ReconfigOutcome();
               outcome.setEntity(entity);
               outcome.setFault(ExceptionUtil.convertException(e, PBMFault.class));
               outcomeList.add(outcome);
            }
            future.set(outcomeList.toArray(new ReconfigOutcome[0]));
            return;
         }

         if (results != null) {
            for (QueryReplicationGroupResult result : results) {
               // Only entries without a fault and with a group id are kept, so entities with no
               // group get a null group id below.
               if (result.fault == null && result.getReplicationGroupId() != null) {
                  entityToRgIdMap.put(result.getObject().getKey(), result.getReplicationGroupId());
               }
            }
         }
      }
      /*
       * Now we are ready with all the additional information needed, we can go ahead
       * and send the reconfigure spec to each entity.
       * For VM entity, create profile spec and issue reconfigure call for VM.
       * For disk entity, create device spec and issue reconfigure call.
       *
       * We also need to track the outcome if the reconfigure call fails (exception while preparing
       * spec, or exception raised during actual reconfigure call).
       */
      for (ServerObjectRef entity : entities) {
         // A missing server UUID is filled with the VC server GUID on the caller's object.
         if (entity.serverUuid == null) {
            entity.serverUuid = PBMUtils.getVcServerGuid();
         }

         ConfigSpecImpl vmConfigSpec = new ConfigSpecImpl();
         String vmMoid = null;
         try {
            // VM entities get all their associated profiles, plus their disks when applyOnChildren
            // is true. Virtual disk entities get a device spec, and populateSpecForDisk returns
            // the VM moid parsed from the disk key.
            if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.toString())) {
               // The key is the VM Moid
               vmMoid = entity.getKey();
               // The replication group id will be NULL is data service feature is not enabled
               populateSpecForVm(entity, null, applyOnChildren, entityToRgIdMap.get(vmMoid),
                     vmConfigSpec);
            } else if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
               vmMoid = populateSpecForDisk(entity, null, entityToRgIdMap.get(entity.getKey()),
                     vmConfigSpec);
            } else {
               _log.error("Unsupported server object type: {}", entity.getObjectType());
               ReconfigOutcome outcome = new ReconfigOutcome();
               outcome.setEntity(entity);
               InvalidArgument invalid = new InvalidArgument();
               invalid.setMessage("Unsupported server object type");
               Exception fault = ExceptionUtil.convertException(invalid, invalid.getClass());
               outcome.setFault(fault);
               outcomeList.add(outcome);
            }
         } catch (Exception e) {
            // A failure while building the spec is only logged. The spec keeps whatever was set
            // before the failure and is still checked below.
            _log.error("Cannot populate spec, exception {} retrieving disk for entity {}", e, entity.getKey());
         }

         // We can't just send the empty reconfigure spec
         if (vmConfigSpec.getVmProfile() == null && vmConfigSpec.getDeviceChange() == null) {
            // A spec with neither VM profiles nor device changes is not sent. The entity still
            // gets an outcome, with no task moid.
            ReconfigOutcome outcome = new ReconfigOutcome();
            outcome.setEntity(entity);
            outcomeList.add(outcome);
         } else {
            ReconfigOutcome outcome = reconfigVm(vmConfigSpec, entity, vmMoid);
            outcomeList.add(outcome);
         }
      }

      future.set(outcomeList.toArray(new ReconfigOutcome[0]));
   }

   /**
    * This method will query the associated profiles, create the profile spec with the replication
    * group information for the VM if any, and populate the given VM config spec with it.
    *
    * @param entity -  entity to reconfigure the profile
    * @param profile - profile can be null when all profiles associated with the VM needs to be applied
    *                  If profile is not null then only that profile needs to be applied to the entity.
    * @param applyOnChildren - if true then apply the latest profile association on the children as well.
    *                          if false, then ignore children and just apply on the VM
    * @param rgId    - new replication info for the VM
    * @param vmConfigSpec  - the spec will be populated with the new profile and rgId information
    * @throws Exception
    */
   private void populateSpecForVm(ServerObjectRef entity, ProfileId profile,
         Boolean applyOnChildren, ReplicationGroupId rgId, ConfigSpec vmConfigSpec)
         throws Exception {
      // A failure while looking up profiles is logged and swallowed, so the children are still
      // processed.
      try {
         ProfileId[] allProfiles = null;
         if (profile == null) {
            allProfiles = queryAssociatedProfileImpl(entity);
         } else {
            allProfiles = new ProfileId[] { profile };
         }
         // With no profiles, the VM-level part of the spec is left unset.
         if (allProfiles != null && allProfiles.length > 0) {
            _log.debug("vm {} is associated with {} profiles", entity.getKey(),
                  allProfiles.length);
            ProfileSpecImpl[] vmProfileSpecs = createProfileSpecsFromProfiles(allProfiles, rgId);
            if (vmProfileSpecs != null && vmProfileSpecs.length > 0) {
               vmConfigSpec.setVmProfile(vmProfileSpecs);
            }
         } else {
            _log.info("VM {} is not associated with any profiles, skipping reconfig", entity.getKey());
         }
      } catch (Exception ex) {
         _log.error("Can not find associated profiles for entity " + entity, ex);
      }

      // applyOnChildren may be null, which counts as false.
      if (applyOnChildren != null && applyOnChildren) {
         if (profile != null) {
            _log.warn("[populateSpecForVm] Both Profile and applyOnChildren are set, this is not expected, but proceeding.");
         }
         // Called here with a null device key and with a specific key in populateSpecForDisk.
         VirtualDisk[] disks = VmDiskUtils.getVirtualDisk(entity.getKey(), null);
         if (disks != null && disks.length > 0) {
            ArrayList<VirtualDeviceSpecImpl> deviceSpecs = new ArrayList<VirtualDeviceSpecImpl>();
            for (VirtualDisk disk: disks) {
               // Disk entity keys join the VM moid and the device key with a colon. For example,
               // vm-42 and 2000 give vm-42:2000, the form that populateSpecForDisk parses back.
               String diskKey = entity.getKey() + ":" + disk.getKey();
               VirtualDeviceSpecImpl deviceSpec = createVirtualDeviceSpecForDisk(disk, profile, rgId, diskKey);
               if (deviceSpec != null) {
                  deviceSpecs.add(deviceSpec);
               }
            }
            if (deviceSpecs.size() > 0) {
               // Device changes built here replace any earlier ones in the spec; disks without
               // profiles are left out.
               vmConfigSpec.setDeviceChange(deviceSpecs.toArray(new VirtualDeviceSpecImpl[0]));
            }
         }
      }
   }

   /**
    * This method will query the associated profiles and create a device spec and add it to
    * existing vmConfigSpec
    *
    * @param entity -  entity to reconfigure the profile
    * @param profile - profile can be null when all profiles associated with the VM needs to be applied
    *                  If profile is not null then only that profile needs to be applied to the entity.
    * @param rgId    - new replication info for the VM
    * @param vmConfigSpec  - the spec will be populated with the new profile and rgId information
    * @throws Exception
    */
   private String populateSpecForDisk(ServerObjectRef entity, ProfileId profile,
         ReplicationGroupId rgId, ConfigSpec vmConfigSpec) throws Exception {
      // Splits the key at the first colon: vm-42:2000 gives VM vm-42 and device key 2000. No
      // colon, or a colon at position 0, returns null and adds nothing.
      String virtualDiskId = entity.getKey();
      int idx = virtualDiskId.indexOf(":");
      if (idx <= 0) {
         _log.error("Invalid virtual disk id {}", virtualDiskId);
         return null;
      }

      String vmMoid = virtualDiskId.substring(0, idx);
      String diskKey = virtualDiskId.substring(idx+1, virtualDiskId.length());
      VirtualDisk[] disks = VmDiskUtils.getVirtualDisk(vmMoid, diskKey);
      // More than one matching disk is skipped, but the VM moid is still returned so the caller
      // can send whatever else the spec holds.
      if (disks != null && disks.length > 1) {
         _log.error("Duplicate disks for {} found, skipping", virtualDiskId);
         return vmMoid;
      }

      if (disks != null && disks.length == 1) {
         VirtualDeviceSpecImpl deviceSpec = createVirtualDeviceSpecForDisk(disks[0], profile, rgId, virtualDiskId);
         if (deviceSpec != null) {
            // The device spec is appended rather than set, so several disks of one VM collect in
            // the same ConfigSpec, which createReconfigSpecs relies on.
            VirtualDeviceSpec currentSpecs[] = vmConfigSpec.getDeviceChange();
            if (currentSpecs != null) {
               VirtualDeviceSpec newSpecs[] = Arrays.copyOf(currentSpecs, currentSpecs.length + 1);
               newSpecs[newSpecs.length -1] = deviceSpec;
               vmConfigSpec.setDeviceChange(newSpecs);
            } else {
               vmConfigSpec.setDeviceChange(new VirtualDeviceSpecImpl[] { deviceSpec });
            }
         }
      }
      return vmMoid;
   }

   private VirtualDeviceSpecImpl createVirtualDeviceSpecForDisk(VirtualDisk disk,
         ProfileId profile, ReplicationGroupId rgId, String diskKey) {
      // The disk is looked up as a virtualDiskId entity using diskKey. With no profile given, all
      // profiles associated with the disk are used. A disk with none, or any failure, yields null
      // so callers leave it out. Otherwise the result is an edit of the existing device carrying
      // one profile spec per profile.
      ServerObjectRef diskEntity = new ServerObjectRef();
      diskEntity.objectType = "virtualDiskId";
      diskEntity.key = diskKey;
      try {
         ProfileId[] diskProfiles = null;
         if (profile == null) {
            diskProfiles = queryAssociatedProfileImpl(diskEntity);
         } else {
            diskProfiles = new ProfileId[] { profile };
         }
         if (_log.isDebugEnabled()) {
            int numProfiles = diskProfiles == null ? 0 : diskProfiles.length;
            _log.debug("Virtual disk {} is associated with {} profiles. First profile: {}",
               diskKey, numProfiles,
               (diskProfiles != null && diskProfiles.length > 0) ?
                  diskProfiles[0].uniqueId : "<null>");
         }
         if (diskProfiles == null || diskProfiles.length == 0) {
            _log.error("Virtual disk {} did not get any profiles. Ignoring reconfiguration request.", diskKey);
            return null;
         }

         ProfileSpecImpl[] diskProfileSpecs = createProfileSpecsFromProfiles(diskProfiles, rgId);
         VirtualDeviceSpecImpl deviceSpec = new VirtualDeviceSpecImpl();
         deviceSpec.setDevice(disk);
         deviceSpec.setProfile(diskProfileSpecs);
         deviceSpec.setOperation(VirtualDeviceSpec.Operation.edit);
         return deviceSpec;
      } catch (Exception ex) {
         _log.error("Can not create virtual device spec for disk " + diskEntity, ex);
         return null;
      }
   }

   private ProfileSpecImpl[] createProfileSpecsFromProfiles(ProfileId[] profiles, ReplicationGroupId rgId) {
      // Builds one defined profile spec per id, in the same order. When a replication group id is
      // given, each spec gets its own ReplicationSpec built from it.
      ProfileSpecImpl[] profileSpecs = new ProfileSpecImpl[profiles.length];
      for (int i = 0; i < profiles.length; ++i) {
         DefinedProfileSpecImpl newSpec = new DefinedProfileSpecImpl();
         newSpec.setProfileId(profiles[i].getUniqueId());
         if (rgId != null) {
            newSpec.setReplicationSpec(new ReplicationSpecImpl(rgId));
            _log.debug("Set new {} for profile {}", newSpec.getReplicationSpec(), newSpec.getProfileId());
         }
         profileSpecs[i] = newSpec;
      }
      return profileSpecs;
   }

   //Reconfigures the VM with the given spec.
   private ReconfigOutcome reconfigVm(ConfigSpecImpl vmConfigSpec, ServerObjectRef entity,
         String vmMoid) {
      // The outcome always names the entity. It gets the task moid on success or the exception as
      // its fault, because failures are caught and recorded rather than thrown.
      ReconfigOutcome outcome = new ReconfigOutcome();
      outcome.setEntity(entity);
      try {
         ManagedObjectReference vmRef = new ManagedObjectReference();
         // The reference is built from the moid and the VC server GUID rather than looked up.
         vmRef.setType("VirtualMachine");
         vmRef.setValue(vmMoid);
         vmRef.setServerGuid(PBMUtils.getVcServerGuid());

         // The reconfigure runs over the admin SSO connection, not under the caller's session.
         final Client client =
            VpxdSSOConnectionFactory.getAdminSSOConnection().getVmomiClient();
         final VirtualMachine vmStub =
            (VirtualMachine) VmomiUtil.createStub(client, VirtualMachine.class, vmRef);

         final Future<ManagedObjectReference> taskFuture = new ClientFutureImpl();
         if (_log.isDebugEnabled()) {
            _log.debug("Reconfiguration spec is: {}", PBMUtils.serializeVimObject(vmConfigSpec));
         }
         vmStub.reconfigure(vmConfigSpec, taskFuture);
         // get waits only until the reconfigure task is created, not for the task to finish.
         final String taskMoid = taskFuture.get().getValue();
         _log.debug("Created reconfiguration task for vm {} : {}", entity.getKey(), taskMoid);
         outcome.setTaskMoid(taskMoid);
      } catch (Exception e) {
         _log.error("Error reconfigurating vm " + entity.getKey(), e);
         outcome.setFault(e);
      }
      return outcome;
   }

   /** {@inheritDoc} */
   public void applyProfile(ProfileId[] profiles, Future<ApplyProfileOutcome[]> future) {
      // A null or empty array throws at once. Specs are first merged per VM across all given
      // profiles, and then each VM is reconfigured once, so a VM tied to several profiles gets a
      // single task.
      if (profiles == null || profiles.length == 0) {
         _log.debug("No profiles specified.");
         throw new InvalidArgument("profiles");
      }

      HashMap<String, Set<String>> profileToVmMap = new HashMap<String, Set<String>>();
      HashMap<String, ConfigSpecImpl> vmToSpecMap = new HashMap<String, ConfigSpecImpl>();
      ArrayList<ApplyProfileOutcome> applyProfileOutcome =
                          new ArrayList<ApplyProfileOutcome>();

      createReconfigSpecs(profiles, profileToVmMap, vmToSpecMap, applyProfileOutcome);
      startReconfigTasks(profileToVmMap, vmToSpecMap, applyProfileOutcome);

      future.set(applyProfileOutcome.toArray(new ApplyProfileOutcome[0]));
   }

   /**
    * Retrieve all associated entities with given profiles and create profileToVmMap and vmToSpecMap
    * so that we can call reconfigure for each VM once for all profile change.
    *
    * @param profiles ProfileIds for which to apply profile
    * @param profileToVmMap Map containing profileId and the set of VM moids to reconfigure
    *                       for the profile
    * @param vmToSpecMap Map containing vm and reconfigure spec.
    * @param applyProfileOutcome List of outcome for each profile.
    */
   private void createReconfigSpecs(ProfileId[] profiles,
         HashMap<String, Set<String>> profileToVmMap,
         HashMap<String, ConfigSpecImpl> vmToSpecMap,
         List<ApplyProfileOutcome> applyProfileOutcome) {
      for (ProfileId profile : profiles) {
         try {
            // Only the local association service is asked for entities.
            ServerObjectRef[] allEntities = _associationService.queryAssociatedEntity(profile, null);
            if (allEntities != null && allEntities.length != 0) {
               Map<String, ReplicationGroupId> entityToRgIdMap = new HashMap<String, ReplicationGroupId>();
               /*
                * Here we will try to load all the replication group info for all the entities in a VM.
                * If data service is enabled, we need to include the replication group info in the
                * reconfigure spec for the VM.
                */
               try {
                  // When the replication group lookup fails for a profile, that profile gets an
                  // outcome with the fault and no reconfigure outcomes, and the next profile is
                  // processed.
                  if (Features.isEnabled("dataService")) {
                     Future<QueryReplicationGroupResult[]> future = new BlockingFuture<QueryReplicationGroupResult[]>();
                     _replicationManager.queryReplicationGroups(allEntities, future);
                     QueryReplicationGroupResult[] results = future.get();
                     if (results != null) {
                        for (QueryReplicationGroupResult result : results) {
                           if (result.fault == null && result.getReplicationGroupId() != null) {
                              entityToRgIdMap.put(result.getObject().getKey(), result.getReplicationGroupId());
                           }
                        }
                     }
                  }
               } catch (Exception e) {
                  ApplyProfileOutcome aOutcome = new ApplyProfileOutcome();
                  aOutcome.setProfileId(profile);
                  aOutcome.setReconfigOutcome(null);
                  aOutcome.setFault(ExceptionUtil.convertException(e, MethodFault.class));
                  applyProfileOutcome.add(aOutcome);
                  continue;
               }

               for (ServerObjectRef entity : allEntities) {
                  ConfigSpecImpl vmConfigSpec = null;
                  String vmMoid = null;
                  try {
                     // A VM spec already started for an earlier profile is reused from
                     // vmToSpecMap, so changes for the same VM collect in one spec.
                     if (entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualMachine.toString())) {
                        vmMoid = entity.getKey();
                        vmConfigSpec = vmToSpecMap.get(vmMoid);
                        if (vmConfigSpec == null) {
                           vmConfigSpec = new ConfigSpecImpl();
                        }
                        // The replication group id will be NULL is data service feature is not enabled
                        ReplicationGroupId rgId = entityToRgIdMap.get(vmMoid);
                        // Only this profile is applied and children are not expanded; disks
                        // associated with the profile appear as entities of their own.
                        populateSpecForVm(entity, profile, false, rgId, vmConfigSpec);
                        _log.debug("[ApplyProfile] Profile: {} is associated with VM: {} with " +
                              "rgId: {}", profile.getUniqueId(), vmMoid, rgId);
                     } else if (entity.getObjectType()
                           .equals(ServerObjectRef.ObjectType.virtualDiskId.toString())) {
                        // PBMUtils parses the disk key to find its VM, whose spec is reused or
                        // started.
                        VmVdiskPair pair = PBMUtils.parseVirtualDiskKey(entity.getKey());
                        vmMoid = pair.getVmId();
                        vmConfigSpec = vmToSpecMap.get(vmMoid);
                        if (vmConfigSpec == null) {
                           vmConfigSpec = new ConfigSpecImpl();
                        }
                        // The replication group id will be NULL is data service feature is not enabled
                        ReplicationGroupId rgId = entityToRgIdMap.get(entity.getKey());
                        populateSpecForDisk(entity, profile, rgId, vmConfigSpec);
                        _log.debug("[ApplyProfile] Profile {} is associated with disk: {} with " +
                              "rgId: {}", profile.getUniqueId(), entity.getKey(), rgId);
                     }
                  } catch (Exception e) {
                     // A failure for one entity skips only that entity.
                     _log.warn("Could not populate spec for {} due to {}, skipping this entity", entity.getKey(), e);
                     continue;
                  }
                  // We can't just send the empty reconfigure spec
                  if (vmMoid != null && vmConfigSpec != null &&
                     (vmConfigSpec.getVmProfile() != null ||
                      vmConfigSpec.getDeviceChange() != null)) {
                     // The VM is recorded for this profile, and its spec stored, only when the
                     // spec has something to send. Entities of other types leave vmMoid null and
                     // are ignored.
                     Set<String> vmSet = profileToVmMap.get(profile.getUniqueId());
                     if (vmSet == null) {
                        vmSet = new HashSet<String>();
                     }
                     vmSet.add(vmMoid);
                     profileToVmMap.put(profile.getUniqueId(), vmSet);
                     vmToSpecMap.put(vmMoid, vmConfigSpec);
                  }
               }
            } else {
               //add empty outcome which means there is no VM or Disk associated with this profile
               _log.warn("[ApplyProfile] No entities associated with profile: {}", profile.uniqueId);
               // A profile with no associated entities still gets an outcome, with no reconfigure
               // outcomes and no fault.
               ApplyProfileOutcome aOutcome = new ApplyProfileOutcome();
               aOutcome.setProfileId(profile);
               aOutcome.setReconfigOutcome(null);
               applyProfileOutcome.add(aOutcome);
            }
         } catch (Exception ex) {
            // Any other failure for a profile is only logged, and that profile then gets no
            // outcome at all.
            _log.error("Failed to process profile {}", profile);
         }
      }
   }

   /**
    * Calls reconfigure once for each VM, using the combined spec of all the profiles
    * attached to it, and records the outcome for each profile.
    * Note reconfigure call is an asynchronous operation; the outcome holds the task moid or fault.
    */
   private void startReconfigTasks(HashMap<String, Set<String>> profileToVmMap,
                                   HashMap<String, ConfigSpecImpl> vmToSpecMap,
                                   List<ApplyProfileOutcome> applyProfileOutcome) {
      // vmTaskMap caches the outcome per VM, so a VM listed under several profiles is reconfigured
      // once and all those profiles share its outcome. Example: P1 has vm-1 and vm-2 and P2 has
      // vm-2; two tasks start, and P2's outcome reuses the one for vm-2. Profiles are visited in
      // HashMap order.
      Iterator<Map.Entry<String, Set<String>>> it = profileToVmMap.entrySet().iterator();
      Map<String, ReconfigOutcome> vmTaskMap =
            new HashMap<>();
      while (it.hasNext()) {
         ArrayList<ReconfigOutcome> reconfigOutcome = new ArrayList<ReconfigOutcome>();
         Map.Entry<String, Set<String>> entry = it.next();
         Set<String> vms = entry.getValue();
         for (String vmMoid : vms) {
            ReconfigOutcome outcome = vmTaskMap.get(vmMoid);
            if (outcome == null) {
               // The spec used is the one merged from every profile in createReconfigSpecs.
               ConfigSpecImpl vmConfigSpec = vmToSpecMap.get(vmMoid);
               ServerObjectRef vmEntity = new ServerObjectRef();
               vmEntity.objectType = "virtualMachine";
               vmEntity.key = vmMoid;
               vmEntity.serverUuid = PBMUtils.getVcServerGuid();
               outcome = reconfigVm(vmConfigSpec, vmEntity, vmMoid);
            }
            reconfigOutcome.add(outcome);
            vmTaskMap.put(vmMoid, outcome);
         }
         ApplyProfileOutcome aOutcome = new ApplyProfileOutcome();
         ProfileId profile = new ProfileId(entry.getKey());
         aOutcome.setProfileId(profile);
         aOutcome.setReconfigOutcome(reconfigOutcome.toArray(new ReconfigOutcome[0]));
         applyProfileOutcome.add(aOutcome);
      }
   }

   /**
    * Turns the map from default-profile id to hubs into DefaultProfileInfo entries. A null id
    * becomes an entry with a null profile, and a failure to load any profile aborts the call with
    * a generic PBMFault.
    */
   private DefaultProfileInfo[] convert(Map<String, List<PlacementHub>> drpToHubsMap)
         throws PBMFault {
      List<DefaultProfileInfo> defaultProfileInfos =
         new ArrayList<DefaultProfileInfo>(drpToHubsMap.size());
      for (Map.Entry<String, List<PlacementHub>> entry : drpToHubsMap.entrySet()) {
         String id = entry.getKey();
         com.vmware.vim.binding.pbm.profile.Profile drp = null;
         try {
            if (id != null) {
               ProfileId profileIds[] = { new ProfileId(id) };
               drp =  retrieveContentInt(profileIds).get(0);
            }
         } catch (Exception e) {
            String errMsg = "Unable to query for profile.";
            _log.error(errMsg + " " + id, e);
            PBMFault fault = new PBMFault();
            fault.setMessage(errMsg);
            throw fault;
         }
         PlacementHub datastores[] = entry.getValue().toArray(new PlacementHub[0]);
         defaultProfileInfos.add(new DefaultProfileInfo(datastores, drp));
      }
      return defaultProfileInfos.toArray(new DefaultProfileInfo[defaultProfileInfos.size()]);
   }

   /** {@inheritDoc} */
   public void queryDefaultRequirementProfile(PlacementHub hub, Future<ProfileId> f) {
      try {
         _log.debug("Request to get default profile ID for the hub: {}", hub);
         Map<String, List<PlacementHub>> drpToHubsMap =
            _defaultProfileService.queryDefaultRequirementProfiles(new PlacementHub[] {hub});
         _log.trace("DRP to HUBS Map:{}", drpToHubsMap);
         DefaultProfileInfo profileInfos[] = convert(drpToHubsMap);
         // Only one hub is asked about, so the first entry is its answer. A null profile there
         // means the hub has no default, and null is returned.
         ProfileId profileId = (profileInfos[0].defaultProfile == null) ? null :
            profileInfos[0].defaultProfile.getProfileId();
         _log.debug("Returning profile ID: {} for the hub: {}", profileId, hub);
         f.set(profileId);
      } catch (RuntimeFault e) {
         _log.error("Runtime exception in query default profile for the hub: " + hub, e);
         ExceptionUtil.setFutureException(e, f, e.getClass());
      } catch (Exception e) {
         _log.error("Failed to fetch default profile for the hub: " + hub, e);
         ExceptionUtil.setFutureException(e, f, PBMFault.class);
      }
   }

   /** {@inheritDoc} */
   public void resetDefaultRequirementProfile(ProfileId profileId,
                                              Future<Void> future) {
      ExceptionUtil.setFutureException(new NotSupported(), future, NotSupported.class);
   }

   /**
    * Test hook that stores error-mode settings in Properties. Enabling needs a method in
    * SUPPORTED_FAILED_METHODS and a fault class name that can be instantiated with no arguments
    * and cast to Exception. Disabling writes only the enabled flag, so the last method and fault
    * names stay stored.
    */
   public void configureErrorMode(boolean enable, String methodToFail,
                                  String fault, Future<Void> f) {
      if (enable) {
         if (!Properties.SUPPORTED_FAILED_METHODS.contains(methodToFail)) {
            ExceptionUtil.setFutureException(new NotSupported(), f, NotSupported.class);
            return;
         }

         try {
            // The instance is created only to prove the class name is usable and is then
            // discarded.
            Exception.class.cast(
                  Class.forName(fault).newInstance());
         } catch (Exception e) {
            _log.error("Failed to create the instance of the fault: ", e);
            ExceptionUtil.setFutureException(e, f, NotSupported.class);
            return;
         }
      }
      HashMap<String,String> propMap = new HashMap<String, String>();
      if (!enable) {
         propMap.put("pbm.test.errorTestEnabled", "false");
      } else {
         propMap.put("pbm.test.errorTestEnabled", "true");
         propMap.put("pbm.test.methodToFail", methodToFail);
         propMap.put("pbm.test.fault", fault);
      }
      try {
         Properties.getInstance().setProperty(propMap);
         f.set();
      } catch (RuntimeFault e) {
         _log.error("Runtime exception in create the instance of the fault: ", e);
         ExceptionUtil.setFutureException(e, f, e.getClass());
      } catch (Exception e) {
         _log.error("Exception in configureErrorMode: ", e);
         ExceptionUtil.setFutureException(e, f, NotSupported.class);
      }
   }

   /**
    * Loads every STORAGE requirement profile and lets the default profile service pick those
    * applicable to the given hubs.
    */
   public void findApplicableDefaultProfile(PlacementHub[] datastores,
         Future<com.vmware.vim.binding.pbm.profile.Profile[]> future) {
      List<com.vmware.vim.binding.pbm.profile.Profile> profilesResult =
            new ArrayList<com.vmware.vim.binding.pbm.profile.Profile>();
      try {

         Future<ProfileId[]> profileIdsFuture = new ClientFutureImpl();
         ProfileId[] profileIds = null;
         ResourceType resType = new ResourceType(ResourceTypeEnum.STORAGE.toString());

         queryProfile(resType, CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString(),
               profileIdsFuture);
         // Content is loaded for all requirement profiles before filtering, so the work grows with
         // the number of profiles.
         profileIds = profileIdsFuture.get();
         Future<com.vmware.vim.binding.pbm.profile.Profile[]> profilesFuture = new ClientFutureImpl();
         retrieveContent(profileIds, profilesFuture);
         com.vmware.vim.binding.pbm.profile.Profile[] profiles = profilesFuture.get();
         com.vmware.vim.binding.pbm.profile.Profile[] applicableProfiles =
               _defaultProfileService.searchApplicableDefaultProfile(profiles, datastores);
         profilesResult.addAll(Arrays.asList(applicableProfiles));
         future.set(profilesResult.toArray(
               new com.vmware.vim.binding.pbm.profile.Profile[profilesResult.size()]));
      } catch (RuntimeFault e) {
         _log.error("Runtime exception in find applicable default profile for hubs: " +
               Arrays.toString(datastores), e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
      } catch (Exception e) {
         _log.error("Failed to find applicable default profile for hubs: " +
               Arrays.toString(datastores) + " : ", e);
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
      }
   }

   public void queryDefaultRequirementProfiles(PlacementHub datastores[],
                                      Future<DefaultProfileInfo[]> f) {
      // Arrays.toString is built once for logging and also handles a null array.
      String datastoresStr = Arrays.toString(datastores);
      try {
         _log.debug("Request to get default profiles for the datastores: {}", datastoresStr);
         Map<String, List<PlacementHub>> drpToHubsMap =
                  _defaultProfileService.queryDefaultRequirementProfiles(datastores);
         DefaultProfileInfo[] profileInfos = convert(drpToHubsMap);
         _log.debug("Returning default profile infos: {}", (Object)profileInfos);
         f.set(profileInfos);
      } catch (RuntimeFault e) {
         _log.error("Runtime exception in fetch default profiles for datastores: " +
               datastoresStr, e);
         ExceptionUtil.setFutureException(e, f, e.getClass());
      } catch (Exception e) {
         _log.error("Failed to fetch default profiles for datastores: " + datastoresStr, e);
         ExceptionUtil.setFutureException(e, f, PBMFault.class);
      }
   }

   /** {@inheritDoc} */
   public void assignDefaultRequirementProfile(ProfileId profileId,
                                               PlacementHub[] hubs, Future<Void> f) {
      // The profile id is locked while it is validated and assigned, and the lock is released in
      // finally before the future is set, on success and failure alike. A missing,
      // non-capability-based or RESOURCE profile is rejected by
      // validateAndGetProfileForAssociation.
      String uniqueId = profileId.getUniqueId();
      String hubsStr = Arrays.toString(hubs);
      _log.debug("Request to make profile ID: {} as the default profile for hubs: {}",
            uniqueId, hubsStr);
      try {
         ProfileLock.lock(uniqueId);
         _log.debug("Locked profile ID: {}", uniqueId);
         CapabilityBasedProfile profile = validateAndGetProfileForAssociation(profileId);
         _defaultProfileService.assignDefaultRequirementProfile(profile, hubs);
      } catch (RuntimeException e) {
         _log.error("Runtime exception in assign profile ID: " + uniqueId +
               " as the default profile for hubs: " + hubsStr, e);
         // Returning from a catch still runs finally, so the lock is released before the method
         // leaves.
         ExceptionUtil.setFutureException(e, f, RuntimeFault.class);
         return;
      } catch (Exception e) {
         _log.error("Failed to assign profile ID: " + uniqueId +
               " as the default profile for hubs: " + hubsStr, e);
         ExceptionUtil.setFutureException(e, f, PBMFault.class);
         return;
      } finally {
         ProfileLock.unlock(uniqueId);
         _log.debug("Unlocked profile ID: {}", uniqueId);
      }
      _log.debug("Successfully assigned profile ID: {} as the default profile for hubs: {}",
            uniqueId, hubsStr);
      f.set();
}

   /** {@inheritDoc} */
   public void resetVSanDefaultProfile(Future<Void> f) {
         // Only PBMFault is set on the future; any other exception from the creator propagates to
         // the caller.
         try {
            _capabilityProfileCreator.resetVsanDefaultProfile();
            f.set();
         } catch (PBMFault e) {
            _log.error("Exception while resetting the VSAN default profile: ", e);
            ExceptionUtil.setFutureException(e, f, PBMFault.class);
         }
   }

   public void queryIOFiltersFromProfileId(ProfileId[] profileIds,
      Future<ProfileToIofilterMap[]> f) {
      // Produces one entry per input id, in order, holding either the filter list from the cache
      // or a fault. A failure for one id does not stop the others, and an InvalidArgument is
      // logged only as a warning.
      List<ProfileToIofilterMap> result = new ArrayList<>(profileIds.length);
      _log.debug("Retrieving IOFilter capabilities for {} profiles", profileIds.length);

      SimpleTimeCounter counter =
         new SimpleTimeCounter("ProfileManagerImpl: queryIOFiltersFromProfileId");
      try {
         for (ProfileId profileId : profileIds) {
            String uniqueId = profileId.getUniqueId();
            try {
               // The cache is keyed by unique id, and the list it returns is copied into an array
               // for the result.
               List<IofilterInfo> iofInfos = this.profileToIOFilterInfoCache.get(uniqueId);
               result.add(new ProfileToIofilterMap(
                     profileId, iofInfos.toArray(new IofilterInfo[iofInfos.size()]), null));
            } catch (RuntimeException e) {
               RuntimeFault fault = (RuntimeFault) ExceptionUtil.convertException(e, RuntimeFault.class);
               if (fault instanceof InvalidArgument) {
                  _log.warn("Invalid profileId: {} error: {}", uniqueId, fault.getMessage());
               } else {
                  _log.error("Runtime exception fetching IOFilter capabilities from profile ID: " +
                        uniqueId, e);
               }
               result.add(new ProfileToIofilterMap(profileId, null, fault));
            } catch (Exception e) {
               _log.error(
                  "Failed to fetch IOFilter capabilities from profile ID: " + uniqueId, e);
               PBMFault fault = (PBMFault) ExceptionUtil.convertException(e, PBMFault.class);
               result.add(new ProfileToIofilterMap(profileId, null, fault));
            }
         }
      } finally {
         counter.stop();
      }
      _log.debug("Completed retrieving IOFilter capabilities for {} profiles", profileIds.length);
      f.set(result.toArray(new ProfileToIofilterMap[result.size()]));
   }

   private Map<String, IofilterInfo> buildIofilterInfoMapWithoutDsp() {
      // Builds a map from vib id to IofilterInfo out of the STORAGE capability metadata of the IO
      // filter vendor. Only metadata in an IO filter namespace whose id yields both a vib id and a
      // filter type is kept. A vib id seen twice keeps the later entry, and a null metadata list
      // gives an empty map.
      Map<String, IofilterInfo> infos = new HashMap<String, IofilterInfo>();

      ResourceType storageResource = new ResourceType(ResourceTypeEnum.STORAGE.toString());

      List<CapabilityObjectMetadataPerCategory> metaList =
         _capabilityMetadataMgr.fetchCapabilityMetadataPerCategory(
               storageResource, iofVendorUuid, false, null);

      if (metaList == null)
         return infos;


      for (CapabilityObjectMetadataPerCategory capMeta : metaList) {
         for (CapabilityMetadata meta : capMeta.capabilityMetadata) {
            String capabilityNs = meta.id.namespace;
            if (PBMUtils.isIOFilterNamespace(capabilityNs)) {
               String vibId = PBMUtils.getIOFilterVibId(meta.id.id);
               String filterType = PBMUtils.getIOFilterType(meta.id.id);
               if (vibId != null && filterType != null) {
                  infos.put(vibId, new IofilterInfo(vibId, filterType));
               }
            }
         }
      }
      return infos;
   }

   private Map<String, IofilterInfo> buildIofilterInfoMapWithDsp() {
      // Builds the same kind of map from the IO filter capability infos of the storage profile
      // processor. Here the filter type is derived from the capability id by PBMUtils, and entries
      // missing either value are skipped.
      Map<String, IofilterInfo> infos = new HashMap<String, IofilterInfo>();
      ProfileProcessor profileProcessor = StorageMain.getprofileProcessor();

      for (IoFilterCapabilityInfo ioFilterCapInfo :
              profileProcessor.getIoFilterCapabilityInfos()) {
         String vibId = ioFilterCapInfo.getVibId();
         String filterType =
               PBMUtils.getIOFilterTypeCapabilityWithoutVibId(ioFilterCapInfo.getCapabilityId());
         if (vibId != null && filterType != null) {
            infos.put(vibId, new IofilterInfo(vibId, filterType));
         }
      }
      return infos;
   }

   private Map<String, IofilterInfo> buildIofilterInfoMap() {
      // The data service feature decides which source the map is built from.
      if (Features.isEnabled("dataService")) {
         return buildIofilterInfoMapWithDsp();
      } else {
         return buildIofilterInfoMapWithoutDsp();
      }
   }

   /** {@inheritDoc} */
   public void queryIOFilterInfo(String[] vibIds, Future<IofilterInfo[]> f) {
      // The map is rebuilt on every call. The output follows the input order, and an unknown vib
      // id gets an entry with a null filter type. For example, a known a and an unknown b give (a,
      // its type) and (b, null).
      Map<String, IofilterInfo> infoMap = buildIofilterInfoMap();
      List<IofilterInfo> infos = new ArrayList<>(vibIds.length);

      // Search for details about each vibId
      for (String vibId : vibIds) {
         if (infoMap.containsKey(vibId)) {
            infos.add(infoMap.get(vibId));
         } else {
            infos.add(new IofilterInfo(vibId, null));
         }
      }

      f.set(infos.toArray(new IofilterInfo[infos.size()]));
   }

   /** {@inheritDoc} */
   public void queryAssociatedEntities(ProfileId[] profileIds,
      Future<QueryProfileResult[]> f) {
      // Null or empty ids ask for all association data. Otherwise null ids are skipped, and the
      // first non-null list returned is reused and appended to for later profiles. Any failure
      // fails the whole call. Each association becomes one result with a single profile id, so an
      // entity with two profiles appears twice.
      List<EntityAssociationData> eaDataList = null;
      long startTime = System.currentTimeMillis();

      if (profileIds != null && profileIds.length != 0) {
         for (ProfileId profileId : profileIds) {
            if (profileId != null) {
               try {
                  List<EntityAssociationData> profileEaDataVoList =
                     _associationService.getEntityAssociationData(profileId);
                  if (eaDataList == null) {
                     eaDataList = profileEaDataVoList;
                  } else if (profileEaDataVoList != null) {
                     eaDataList.addAll(profileEaDataVoList);
                  }
               } catch (Exception e) {
                  _log.error("Failed to fetch associated entities for profile ID: "
                     + profileId, e);
                  ExceptionUtil.setFutureException(e, f,
                     e instanceof RuntimeFault ? e.getClass() : PBMFault.class);
                  return;
               }
            }
         }
      } else {
         try {
            eaDataList = _associationService.getAllEntityAssociationData();
         } catch (Exception e) {
            _log.error("Failed to fetch associated entities : ", e);
            ExceptionUtil.setFutureException(e, f,
               e instanceof RuntimeFault ? e.getClass() : PBMFault.class);
            return;
         }
      }

      List<QueryProfileResult> resultList = new ArrayList<QueryProfileResult>();
      if (eaDataList != null) {
         for (EntityAssociationData eaData : eaDataList) {
            resultList.add(
               new QueryProfileResult(eaData.getEntity(), new ProfileId[] { eaData.getProfileId() }, null));
         }
      }
      _log.info("[API-Benchmarking] {} entities returned by queryAssociatedEntities API. Time taken = {} ms",
         resultList.size(), (System.currentTimeMillis() - startTime));
      f.set(resultList.toArray(new QueryProfileResult[resultList.size()]));
   }

   /**
    * Lists all STORAGE data service policies through queryProfile; a provider fault surfaces from
    * get.
    */
   private ProfileId[] getAllDataServicePolicies() throws Exception {
      Future<ProfileId[]> future = new ClientFutureImpl();
      queryProfile(new ResourceType(ResourceTypeEnum.STORAGE.toString()),
            CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY.toString(), future);
      return future.get();
   }

   public void queryParentStoragePolicies(ProfileId[] profileIds,
         Future<DataServiceToPoliciesMap[]> future) {
      // The feature check comes first. Null or empty ids mean all data service policies, and if
      // there are none, the result is null.
      try {
         // Check the guard of feature data service enabled.
         validateFeatureDataServiceEnabled();

         if (profileIds == null || profileIds.length == 0) {
            // Query the storage policies for all data service policies.
            _log.debug("queryParentStoragePolicies invoked with null or empty profileIds."
                  + " So, getting all the data service policies.");
            profileIds = getAllDataServicePolicies();
            if (profileIds == null || profileIds.length == 0) {
               future.set(null);
               return;
            }
         }
         List<DataServiceToPoliciesMap> map =
               _associationService.queryParentStoragePolicies(profileIds);
         future.set(map.toArray(new DataServiceToPoliciesMap[map.size()]));
      } catch (Exception e) {
         _log.error("Failed to query parent storage policies for profiles : " +
               profileIds, e);
         ExceptionUtil.setFutureException(e, future,
            e instanceof RuntimeFault ? e.getClass() : PBMFault.class);
      }
   }

   public void fetchCapabilitySchema(String vendorUuid, String[] lineOfServices,
         Future<CapabilityObjectSchema[]> future) {
      // Requires the data service feature. Schemas in the com.vmware.storageprofile.std namespace
      // are removed, as fetchCapabilityMetadata does for metadata. An empty or null list completes
      // the future with no value.
      try {
         // Check the guard of feature data service enabled.
         validateFeatureDataServiceEnabled();

         List<CapabilityObjectSchema> schemaList =
               _capabilityMetadataMgr.fetchCapabilitySchema(vendorUuid, lineOfServices);
         if (schemaList == null) {
            future.set();
         } else {
            Iterator<CapabilityObjectSchema> iterator = schemaList.iterator();
            while (iterator.hasNext()) {
               CapabilityObjectSchema schema = iterator.next();
               if (schema.getNamespaceInfo().getNamespace().equals(
                     "com.vmware.storageprofile.std")) {
                  iterator.remove();
               }
            }
            if (schemaList.isEmpty()) {
               future.set();
            } else {
               future.set(schemaList.toArray(new CapabilityObjectSchema[schemaList.size()]));
            }
         }
      } catch (Exception e) {
         _log.error("Failed to fetch capability schemas for provider with uuid {} and "
               + "lineOfServices {}.", vendorUuid, lineOfServices, e);
         ExceptionUtil.setFutureException(e, future,
            e instanceof RuntimeFault ? e.getClass() : PBMFault.class);
      }
   }

   public void queryPolicySummary(ProfileId[] profileIds,
         Future<PolicySummaryResult[]> future) {
      future.set();
      throw new NotImplemented();
   }

   public void queryVasaPolicies(ServerObjectRef[] entities,
         Future<QueryVasaPolicyResult[]> future) {
      future.set();
      throw new NotImplemented();
   }

   public void preProvisionProcess(VmAssociations vmAssociations, Future<VmAssociations> future) {

      _log.debug("PreProvisionProcess with vmAssociations : {}", vmAssociations);

      // Validation runs before the policy blobs are filled into the same object. A
      // ValidationException does not fail the future: the fault is stored on vmAssociations and
      // the object is returned as the normal result. Other failures fail the future with PBMFault.
      try {
         // Validate the input vmAssociations
         preProvisionService.preProvisionValidate(vmAssociations);

         // Fill the policy blobs
         preProvisionService.fillPolicyBlobs(vmAssociations);

         // Return the modified VmAssociations
         future.set(vmAssociations);
      } catch (ValidationException e) {
         Exception vmodlEx = ExceptionUtil.convertException(e, PBMFault.class);
         vmAssociations.setFault(vmodlEx);

         future.set(vmAssociations);
         return;
      } catch (Exception e) {
         _log.error("Failure during pre provisioning: {}", vmAssociations, e);
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
      }

      // Also reached after a non-validation failure, but not after the early return for a
      // ValidationException.
      _log.debug("Done preProvisionProcess with vmAssociations : {}", vmAssociations);
   }

   public void queryPmemPolicyInfo(ProfileId[] profileIds, Future<PmemPolicyInfo[]> future) {
      try {
         // Null or empty ids mean all storage requirement profiles. There is one info per id, in
         // order. Failures for a single profile live in its info, and only a failure to list the
         // profiles fails the future.
         List<ProfileId> profileIdList = ArrayUtils.isNotEmpty(profileIds) ? Arrays.asList(profileIds)
               : getAllStorageRequirementProfiles();
         List<PmemPolicyInfo> pmemInfoList = new ArrayList<>(profileIdList.size());
         for (ProfileId profileId : profileIdList) {
            PmemPolicyInfo pmemPolicyInfo = buildPmemPolicyInfo(profileId);
            pmemInfoList.add(pmemPolicyInfo);
         }
         future.set(pmemInfoList.toArray(new PmemPolicyInfo[pmemInfoList.size()]));
      } catch (Exception e) {
         _log.error("queryPmemPolicy API encountered exception", e);
         future.setException(ExceptionUtil.convertException(e, PBMFault.class));
      }
   }

   private PmemPolicyInfo buildPmemPolicyInfo(ProfileId profileId)  {
      // The same InvalidArgument is handed to the domain conversion and to the requirement check,
      // and it is stored as the fault when either rejects the profile. Exceptions are converted
      // and stored too, so the method always returns an info. pmemPolicy is set only for a valid
      // requirement profile.
      PmemPolicyInfo info = new PmemPolicyInfo();
      info.setProfileId(profileId);
      try {
         com.vmware.vim.binding.pbm.profile.Profile vmodlProfile = retrieveContentInt(profileId);
         // Created up front so it can be handed to the checks below and stored as the fault.
         InvalidArgument invalidArg = new InvalidArgument("profileId");
         if (vmodlProfile == null) {
            invalidArg.setMessage("Profile does not exist.");
            info.setFault(invalidArg);
         } else {
            Profile domainProfile = PBMUtils.convertToDomainProfile(vmodlProfile, invalidArg);
            if (domainProfile == null ||
                !domainProfile.isRequirementProfile(invalidArg)) {
               info.setFault(invalidArg);
            } else {
               info.setPmemPolicy(domainProfile.hasPMemSubProfile());
            }
         }
      } catch (RuntimeException e) {
         _log.error("Encountered runtime exception:", e);
         info.setFault(ExceptionUtil.convertException(e, RuntimeFault.class));
      } catch (Exception e) {
         _log.error("Encountered general exception:", e);
         info.setFault(ExceptionUtil.convertException(e, PBMFault.class));
      }

      if (info.getFault() != null) {
         _log.error("buildPmemPolicyInfo {}:{}", profileId.getUniqueId(), info.getFault());
      } else {
         _log.debug("buildPmemPolicyInfo {}:{}", profileId.getUniqueId(), info);
      }
      return info;
   }

   protected List<ProfileId> getAllStorageRequirementProfiles() throws Exception {
      // Goes through queryProfile, so a provider fault surfaces from get and reaches
      // queryPmemPolicyInfo's handler.
      Future<ProfileId[]> profileFuture = new ClientFutureImpl();
      _log.warn("Retrieving all storage requirement profile ids...");
      queryProfile(new ResourceType(ResourceTypeEnum.STORAGE.name()),
                   Profile.ProfileCategory.REQUIREMENT.name(),
                   profileFuture);
      List<ProfileId> profileIds = Arrays.asList(profileFuture.get());
      _log.warn("Retrieved all storage requirement profile ids count:{}", profileIds.size());
      return profileIds;
   }

   private void validateFeatureDataServiceEnabled() {
      // Throws NotSupported without a throws clause. canDelete catches it to record an outcome,
      // and the query methods pass it on with its own class.
      if (!Features.isEnabled("dataService")) {
         _log.error("[validateFeatureDataServiceEnabled] Data service feature not enabled");
         NotSupported fault = new NotSupported();
         fault.setMessage("Data service feature not enabled");
         throw fault;
      }
   }
}

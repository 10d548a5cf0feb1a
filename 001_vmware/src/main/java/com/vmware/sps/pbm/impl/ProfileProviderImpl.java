/*
 * Serves storage policy profiles to placement and provisioning callers, and keeps provider
 * capability profiles in a ProfileStore chosen at construction. Requirement profiles are fetched
 * through the PBM service and narrowed to the sub-profile that fits a placement hub's namespace.
 * They are then either serialized by the storage service or returned whole, with results and
 * failures delivered through vmomi Futures. Provider registration loads system labels and
 * capability profiles from the inventory service into the store, which later answers ID,
 * default-profile and legacy queries. Sub-profile validation checks namespace and line-of-service
 * rules against the policy data cache, and pre-provision validation fills a ValidationContext
 * before running the injected validators. Collaborators arrive through setters and must be set
 * before any method that uses them runs.
 */
package com.vmware.sps.pbm.impl;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.vmware.pbm.prov.validate.PreProvisionValidator;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;
import com.vmware.pbm.util.KillSwitch;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.PolicyService;
import com.vmware.pbm.util.SubProfileOwnerData;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.fault.QsQueryRuntimeException;
import com.vmware.sps.pbm.PBMProfileFactory;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.ProfileStore;
import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.util.Constants;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.sps.vp.SchemaNamespaceInfo;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.provider.LineOfServiceInfo;
import com.vmware.vim.binding.pbm.fault.NotFound;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementHubInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.PolicyAssociation;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.provider.DatastoreSpaceStatistics;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.dozer.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of PBM Qs provider. Implements Storage provider interface. Delegates to
 * storage service and inventory service.
 */
public class ProfileProviderImpl implements ProfileProvider, PBMProfileFactory, PolicyService {
   private static Logger _logger = LoggerFactory.getLogger(ProfileProviderImpl.class);
   /**
    * Shared Dozer mapper that converts binding profiles to the domain Profile and SubProfile types
    * and back again.
    */
   private static Mapper dozerMapper = DozerBeanMapperSingleton.getInstance();
   /**
    * Category strings compared against profileCategory: fetchProfile lists IDs only for the
    * resource category, and getCapabilityBasedProfile accepts only requirement profiles.
    */
   private static final String RESOURCE_PROFILE_CATEGORY =
                                    CapabilityBasedProfile.ProfileCategoryEnum.RESOURCE.toString();
   private static final String REQUIREMENT_PROFILE_CATEGORY =
                                    CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString();
   public static final String PROFILE_TYPE_ID = "CapabilityBased";
   private InventoryService _inventoryService;
   private VcQuery _vcQuery;
   private StorageService _storageService;
   private PBMService _pbmService;
   private PersistenceManager _persistenceManager;
   private ProfileStore _profileStore;
   private PolicyDataCache _policyDataCache;
   private ProfileProcessor _profileProcessor;
   private PreProvisionValidator allValidators;

   /**
    * Fixed reference returned by _getRef; every instance reports the same type and value.
    */
   private static final ManagedObjectReference _moRef =
                                 new ManagedObjectReference("SPBM ProfileProvider", "ProfileProvider");
   /**
    * Allowed vvolType strings for fetchDefaultProfile. The static block below fills the list once
    * with the Config, Data and Swap names, and any other requested type is rejected.
    */
   private static ArrayList<String> vvolTypeList = new ArrayList<String>();
   static {
      vvolTypeList.add(ServerObjectRef.VvolType.Config.toString());
      vvolTypeList.add(ServerObjectRef.VvolType.Data.toString());
      vvolTypeList.add(ServerObjectRef.VvolType.Swap.toString());
   }


   /**
    * The RISE feature flag is read only here, so the store choice holds for the life of this
    * instance, and toggling the flag later does not move profiles between stores. The persistence
    * manager is also kept for the container namespace lookup in getHubNamespace.
    */
   public ProfileProviderImpl(PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
      if (Features.isEnabled("RISE")) {
         _profileStore = new KvProfileStore(persistenceManager);
      } else {
         _profileStore = new ProfileCache();
      }
   }


   /**
    * Sets the Inventory Service.
    *
    * @param inventoryService The _inventoryService to set.
    */
   public void setInventoryService(final InventoryService inventoryService) {
      this._inventoryService = inventoryService;
   }

   public void setVcQuery(final VcQuery vcQuery) {
      this._vcQuery = vcQuery;
   }

   /**
    * Sets the Storage Service.
    *
    * @param storageService The _storageService to set.
    */
   public void setStorageService(final StorageService storageService) {
      this._storageService = storageService;
   }

   /**
    * Sets the PBM Service.
    *
    * @param pbmService The _pbmService to set.
    */
   public void setPbmService(final PBMService pbmService) {
      this._pbmService = pbmService;
   }

   public void setPolicyDataCache(PolicyDataCache policyDataCache) {
      this._policyDataCache = policyDataCache;
   }

   public void setProfileProcessor(ProfileProcessor profileProcessor) {
      this._profileProcessor = profileProcessor;
   }

   /**
    * The validator chain run by preProvisionValidate; it must be set before that method is called.
    */
   public void setAllValidators(PreProvisionValidator allValidators) {
      this.allValidators = allValidators;
   }

   /**
    * Profile IDs come only from the store, and only for a null or resource category; a requirement
    * category or any other value completes the future with an empty array. A null resource type,
    * or one whose value is null, is accepted like the storage type.
    */
   @Override
   public void fetchProfile(final ResourceType resourceType, final String profileCategory,
                            final Future<ProfileId[]> result) throws InvalidArgument {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Calling fetchProfile");
      }

      if (resourceType != null && resourceType.getResourceType() != null
          && !resourceType.getResourceType().equals(Constants.STORAGE_RESOURCE_TYPE)) {
         _logger.warn("Only storage resource type is supported.");
         // Thrown directly rather than set on the future, so the caller gets a synchronous
         // InvalidArgument naming the resourceType parameter.
         throw new InvalidArgument("resourceType");
      }

      final List<ProfileId> profileIdArray = new ArrayList<ProfileId>();
      if (profileCategory == null || profileCategory.equals(RESOURCE_PROFILE_CATEGORY)) {

         final Set<String> idSet = _profileStore.getAllProfileIds();
         for (String id : idSet) {
            final ProfileId profileId = new ProfileId(id);
            profileIdArray.add(profileId);
         }
      }

      result.set(profileIdArray.toArray(new ProfileId[0]));
   }

   /**
    * Used when the dataService feature is off. The hub namespace comes from getHubNamespace (the
    * container namespace or the PMem namespace), and PBMUtil matches the profile's constraints
    * against it. Null means nothing matched, which filterProfileConstraints turns into either no
    * profile or empty constraints.
    */
   private CapabilityConstraints getFilteredCapabilityConstraintsOld(
      final CapabilityBasedProfile profile, final PlacementHub hub) throws PBMFault {

      String hubNamespace = null;
      try {
         hubNamespace = getHubNamespace(hub);
         _logger.debug("[getfilteredProfileString] hubNamespace:  {}", hubNamespace);
      } catch (QsQueryException ex) {
         // The query failure is replaced by a PBMFault that carries only a message with the hub
         // ID; the original exception is not attached as its cause.
         String message = "Exception occured while querying namespace for hub: " + hub.getHubId();
         final PBMFault fault = new PBMFault();
         fault.setMessage(message);
         throw fault;

      }

      // Without a namespace nothing can be matched, so null is returned. When the IO filter switch
      // is on, matching continues with the IO filter namespace so that IO filter rules alone can
      // still apply.
      if (hubNamespace == null) {
         _logger.warn("No namespace for placement hub {}", hub);
         if (!KillSwitch.isIOFilterEnabled()) {
            return null;
         }
         _logger.debug("Will try to fetch IOFilters if present in profile {}",
                                                                   profile.getName());
         // Assign something so that IO filters (in dontCare namespace) can be
         // matched if there are any.
         hubNamespace = PBMUtils.getIOFilterNamespace();
      }

      _logger.debug("getfilteredProfileString {} with namespace : {}", hub.getHubId(),
                    hubNamespace);

      final CapabilityConstraints constraints =
                     PBMUtil.getMatchedCapabilityConstraints(profile.getConstraints(), hubNamespace);

      if (constraints == null) {
         _logger.debug(
                       "[getfilteredProfileString]: No constraints in requirement profile "
                             + "matching hub namespace: {}", hubNamespace);
      }

      return constraints;
   }

   /**
    * Filters the profile constraints down to the sub-profile applicable to the
    * persistence namespace of the given hub, without tag and legacy rules.
    *
    * @param profile requirement profile to filter
    *
    * @param hub placement hub the profile is resolved against
    *
    * @return Filtered constraints, or null if none apply
    *
    * @throws PBMFault
    */
   private CapabilityConstraints
                    getFilteredCapabilityConstraints(final CapabilityBasedProfile profile,
                                                     final PlacementHub hub)
                          throws PBMFault {
      // Policies are not applied on the VVOL default profile.
      if ("f4e5bade-15a2-4805-bf8e-52318c4ce443".equals(profile.getProfileId().getUniqueId())) {
         _logger.debug("Returning null for VVOL default profile");
         return null;
      }

      // Mapping to the domain model lets the applicable sub-profile be chosen by persistence
      // namespace. The namespace here comes from fetchHubNamespace (storage IDs), not from
      // getHubNamespace as in the older path.
      Profile profileDomain = dozerMapper.map(profile, Profile.class);

      String persistenceNamespace = fetchHubNamespace(hub);
      SubProfile applicablePolicyBlob = null;
      try {
         // A null namespace, when no storage ID resolved, is passed on as is. Any failure while
         // choosing the blob is converted to a PBMFault, so callers see a single fault type.
         applicablePolicyBlob = profileDomain.getApplicablePolicyBlob(persistenceNamespace,
                                                                      _profileProcessor);
         _logger.trace("Applicable policy blob for datastore {} in profile {} is {}",
                       hub.getHubId(), profile, applicablePolicyBlob);

      } catch (Exception e) {
         _logger.error("Exception occurred while finding the applicable sub-profile", e);
         throw (PBMFault) ExceptionUtil.convertToFaultType(e, PBMFault.class);
      }

      if (applicablePolicyBlob != null) {
         SubProfileCapabilityConstraints.SubProfile subProfile
            = dozerMapper.map(
               applicablePolicyBlob,
               SubProfileCapabilityConstraints.SubProfile.class
            );

         // Tag and legacy rules are removed from the chosen sub-profile. If nothing else remains,
         // the case is treated like having no applicable blob, and null is returned.
         SubProfileCapabilityConstraints.SubProfile
            filteredSubProfile =
                                PBMUtil.filterTagsAndLegacyRules(subProfile);

         if (filteredSubProfile != null) {
            // The result always holds exactly one sub-profile, and it replaces whatever
            // multi-sub-profile constraints the profile had once filterProfileConstraints stores
            // it.
            SubProfileCapabilityConstraints matchedCapConstraints =
               new SubProfileCapabilityConstraints(
                  new SubProfileCapabilityConstraints.SubProfile[] {
                     filteredSubProfile
               });

            return matchedCapConstraints;
         } else {
            _logger.debug("SubProfile does not contain any non tag/system label rules.");
         }
      }

      _logger.info("No applicable policy blob found. So returning null.");
      return null;
   }

   /**
    * Mutates the given profile in place by overwriting its constraints, then returns it. Returns
    * null when no constraints apply and the datastore type is not an object-based container.
    * Example: a profile with no rule for the hub's namespace yields null for a non object-based
    * type, but for an object-based type it comes back with a fresh, empty CapabilityConstraints.
    */
   private CapabilityBasedProfile filterProfileConstraints(CapabilityBasedProfile profile,
                                                           PlacementHub hub, String datastoreType)
      throws PBMFault {
      CapabilityConstraints constraints = null;

      // The dataService feature flag selects the domain-model path; otherwise the older
      // namespace-matching path runs.
      if (Features.isEnabled("dataService")) {
         constraints = getFilteredCapabilityConstraints(profile, hub);
      } else {
         constraints = getFilteredCapabilityConstraintsOld(profile, hub);
      }
      if (constraints == null) {
         // Object based containers still get a profile, with empty constraints
         if (!PBMUtils.isObjectBasedContainer(datastoreType)) {
            return null;
         }
         _logger.trace("[filterProfileConstraints]: Sending empty constraints "
                       + "as policy blob for datastoreType: {}.",
                       datastoreType);
         constraints = new CapabilityConstraints();
      }
      profile.setConstraints(constraints);
      return profile;
   }

   /**
    * Loads a profile by ID through the PBM service and requires that it exists and is a
    * requirement profile. Both failures raise InvalidArgument, naming profileId and profile
    * respectively; a profile with a null category is rejected as well.
    */
   private CapabilityBasedProfile getCapabilityBasedProfile(ProfileId profileId) throws Exception {
      CapabilityBasedProfile profile = PBMUtil.fetchCapabilityBasedProfile(profileId, _pbmService);

      if (profile == null) {
         String message = "Profile Id " + profileId + " does not exist.";
         _logger.error(message);
         throw ExceptionUtil.createInvalidArgumentException(message, "profileId");
      }

      if (profile.getProfileCategory() == null
          || !profile.getProfileCategory().equals(REQUIREMENT_PROFILE_CATEGORY)) {
         String message = "Profile " + profileId + " is not a requirement policy: " + profile;
         _logger.error(message);
         throw ExceptionUtil.createInvalidArgumentException(message, "profile");
      }

      return profile;
   }

   /**
    * True only when both conditions hold: the datastore type equals DatastoreType.VVOL's value,
    * and the profile ID equals the fixed default ID also checked in
    * getFilteredCapabilityConstraints. A null datastore type gives false.
    */
   private boolean isDefaultVVolProfile(ProfileId profileId, String datastoreType) {
      if (datastoreType != null && datastoreType.equals(DatastoreType.VVOL.getValue())) {
         if ("f4e5bade-15a2-4805-bf8e-52318c4ce443".equals(profileId.getUniqueId())) {
            return true;
         }
      }
      return false;
   }

   /**
    * Resolves the requirement profile, narrows its constraints to the hub and has the storage
    * service serialize them. The future completes with no value when nothing fits a non
    * object-based hub, with the content otherwise, or with a fault. Nothing is thrown to the
    * caller.
    */
   @Override
   public void fetchContentAsString(final ProfileId profileId, final PlacementHub hub,
                                    final ReplicationSpec replicationSpec,
                                    final Future<String> future) {

      try {
         CapabilityBasedProfile profile = getCapabilityBasedProfile(profileId);
         String datastoreType = _vcQuery.getDatastoreType(hub.getHubId());

         // Policies are not applied on the VVOL default profile.
         if (isDefaultVVolProfile(profileId, datastoreType)) {
            // The default VVOL profile is serialized unfiltered, and without the replication spec.
            getProfileAsString(profile, null, future);
            return;
         }

         // Reassigned because filterProfileConstraints returns null when nothing applies;
         // otherwise the same object comes back with its constraints replaced.
         profile = filterProfileConstraints(profile, hub, datastoreType);

         if (profile != null) {
            getProfileAsString(profile, replicationSpec, future);
         } else {
            future.set();
         }
      } catch (QsQueryRuntimeException e) {
         // Only the wrapper's cause is logged; the wrapper itself goes to setFutureException with
         // PBMFault as the fault type. Other runtime errors map to RuntimeFault, and checked ones,
         // such as the InvalidArgument from getCapabilityBasedProfile, map to PBMFault.
         _logger.error("QsQueryException occured while getting the datastore type", e.getCause());
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
      } catch (RuntimeException e) {
         _logger.error("RuntimeException occured while getting the datastore type", e);
         ExceptionUtil.setFutureException(e, future, RuntimeFault.class);
      } catch (Exception ex) {
         _logger.error("Error during fetchContentAsString", ex);
         ExceptionUtil.setFutureException(ex, future, PBMFault.class);

      }
   }

   /**
    * Completes the future itself in both outcomes: with the storage service's content, or with the
    * PBMFault it raised. Callers therefore return right after calling it and never set the future
    * again.
    */
   private void getProfileAsString(CapabilityBasedProfile profile,
                                   final ReplicationSpec replicationSpec,
                                   final Future<String> future) {
      String content = null;
      try {
         content =
            _storageService.fetchContent(profile, replicationSpec);
      } catch (PBMFault fault) {
         _logger.error("[getProfileAsString] PBMFault occurred:", fault);
         future.setException(fault);
         return;
      }
      _logger.debug("[getProfileAsString] profile content={}", content);
      future.set(content);
   }

   /**
    * Follows the same steps as fetchContentAsString, but completes with the filtered profile
    * object instead of serialized content. When nothing applies, the future is set to null,
    * because filterProfileConstraints returned null.
    */
   @Override
   public void fetchContentForHub(final ProfileId profileId, final PlacementHub hub,
                                  final Future<com.vmware.vim.binding.pbm.profile.Profile> future) {

      try {
         CapabilityBasedProfile profile = getCapabilityBasedProfile(profileId);
         String datastoreType = _vcQuery.getDatastoreType(hub.getHubId());

         // Policies are not applied on the VVOL default profile.
         if (isDefaultVVolProfile(profileId, datastoreType)) {
            // The default VVOL profile is returned with its full, unfiltered constraints.
            future.set(profile);
            return;
         }

         profile = filterProfileConstraints(profile, hub, datastoreType);
         future.set(profile);
      } catch (QsQueryRuntimeException e) {
         _logger.error("[fetchContentForHub] QsQueryException occured while getting "
                       + "the datastore type.", e.getCause());
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
      } catch (RuntimeException e) {
         _logger.error("[fetchContentForHub] RuntimeException occured, while getting "
                       + "the datastore type.", e);
         ExceptionUtil.setFutureException(e, future, RuntimeFault.class);
      } catch (Exception ex) {
         _logger.error("[fetchContentForHub] Error occurred while fetching content "
                       + "for profile {} for hub {}.", profileId, hub, ex);
         ExceptionUtil.setFutureException(ex, future, PBMFault.class);
      }
   }

   /**
    * Serializes a profile that exists only as a create spec: a transient CapabilityBasedProfile is
    * built from the spec, filtered against the hub and serialized. A null spec fails the future
    * with InvalidArgument instead of throwing.
    */
   @Override
   public void fetchContentAsStringBySpec(final CapabilityBasedProfileCreateSpec profileSpec,
                                          final PlacementHub hub,
                                          final Future<String> future) {
      if (profileSpec == null) {
         String message = "Profile specification is null";
         _logger.error(message);
         future.setException(new InvalidArgument(message));
         return;
      }

      CapabilityBasedProfile profile = new CapabilityBasedProfile();
      // The profile is not loaded from the store, so fixed values fill its ID, generation, creator
      // and creation time. The fixed ID never equals the default VVOL ID, so that shortcut in
      // getFilteredCapabilityConstraints does not apply.
      profile.setProfileId(new ProfileId("CREATE_SPEC"));
      profile.setConstraints(profileSpec.getConstraints());
      profile.setName(profileSpec.getName());
      profile.setDescription(profileSpec.getDescription());
      profile.setResourceType(profileSpec.getResourceType());
      profile.setProfileCategory(profileSpec.getCategory());
      profile.setCreationTime(Calendar.getInstance());
      profile.setGenerationId(0L);
      profile.setCreatedBy("Profile-Driven Storage Management");
      profile.setLastUpdatedBy("Profile-Driven Storage Management");

      try {
         // DatastoreType.VSAN's value is passed for every hub. Whether an empty-constraints
         // profile is produced when nothing matches therefore depends on that type, not on the
         // hub's real datastore type.
         profile = filterProfileConstraints(profile, hub, DatastoreType.VSAN.getValue());
         if (profile == null) {
            future.set();
            return;
         }
         getProfileAsString(profile, null, future);
      } catch (PBMFault e) {
         _logger.error("Failed to fetch profile for given spec for hub {}.", hub);
         future.setException(e);
      }
   }

   @Override
   public void fetchContent(final ProfileId[] profileIds,
                            final Future<com.vmware.vim.binding.pbm.profile.Profile[]> result)
                                  throws InvalidArgument {
      // A null array is rejected synchronously. Otherwise the store returns whatever profiles it
      // holds for the given IDs, and the future receives them as an array.
      if (profileIds == null) {
         throw new InvalidArgument("profileIds");
      }

      // The ID string is built only when debug logging is on, because it walks the whole array;
      // each ID is followed by a comma.
      if (_logger.isDebugEnabled()) {
         final StringBuffer buf = new StringBuffer("Fetch content for profiles: ");
         for (ProfileId pid : profileIds) {
            buf.append(pid.getUniqueId());
            buf.append(", ");
         }
         _logger.debug(buf.toString());
      }
      final List<com.vmware.vim.binding.pbm.profile.Profile> profileArray =
                                 _profileStore.getProfilesByIds(profileIds);
      result.set(profileArray.toArray(new com.vmware.vim.binding.pbm.profile.Profile[0]));
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _moRef;
   }

   //--------------------------------------------------------
   // Interface PBMProfileFactory
   //--------------------------------------------------------

   /**
    * Add capability profile for the provider.
    *
    * @throws QsQueryException
    */
   @Override
   public void addProvider(final String providerUuid, final String vasaVersion,
                                                    final boolean isUpdate)
                                       throws QsQueryException {

      // Registers a provider's profiles in this order: look up the namespace, check the version
      // against the four accepted strings, clear old profiles on update, store system labels, then
      // add capability profiles for any accepted version other than 1.0. Example: version 2.0 with
      // isUpdate true removes, then adds labels, then adds non-legacy profiles, while version 1.0
      // adds labels only.
      final String providerNamespace = _inventoryService.getVasaProviderNamespace(providerUuid);

      _logger.debug(
         "Adding capability profiles for provider: {} namespace={} VASA version={} isUpdate={}",
         providerUuid, providerNamespace, vasaVersion, isUpdate);

      // An unknown version is logged and ignored. The method returns normally and leaves the store
      // untouched, even when isUpdate is true.
      if (!vasaVersion.equals("1.0")
            && !vasaVersion.equals("1.5")
            && !vasaVersion.equals("2.0")
            && !vasaVersion.equals("3.0")) {
         _logger.error(
            "Invalid VASA version " + vasaVersion + " for provider " + providerUuid
         );
         return;
      }

      if (isUpdate) {
         // Removal comes before adding so that profiles the provider no longer reports do not
         // remain; in the opposite order the newly added profiles would be deleted too.
         removeProvider(providerUuid);
      }

      addSystemLabelsAsCapabilityProfiles(providerUuid, providerNamespace);

      // Load capability profiles for VASA 1.5 or higher
      if (!vasaVersion.equals("1.0")) {
         addNonLegacyProviderProfiles(providerUuid);
      }

   }

   /** {@inheritDoc} */
   @Override
   public void removeProvider(final String providerUuid) {
      _logger.debug("Removing capability profiles for provider : {}", providerUuid);
      // A single store call removes the provider together with all of its profiles, which the
      // update path of addProvider relies on.
      _profileStore.removeProviderAndProfiles(providerUuid);
      _logger.debug("Removed provider {}", providerUuid);
   }

   /**
    * Return all capability profiles for a given provider, or null if there are none.
    */
   @Override
   public CapabilityBasedProfile[] getProfiles(String providerUuid) {
      final Set<CapabilityBasedProfile> profiles =
                                _profileStore.getCapabilityProfilesByProvider(providerUuid);
      // An empty set yields null, not an empty array, so callers must check for null.
      if (profiles.size() == 0) {
         return null;
      }
      return profiles.toArray(new CapabilityBasedProfile[profiles.size()]);
   }

   @Override
   public CapabilityBasedProfile getProfile(String profileId) {
      return _profileStore.getCapabilityProfile(profileId);
   }

   /**
    * Fetch all system labels & add as capability profiles.
    * @throws QsQueryException
    */
   private void addSystemLabelsAsCapabilityProfiles(final String providerUuid,
                                                    final String providerNamespace)
                                         throws QsQueryException {

      // The map takes each label to its description. A null map stores nothing, while an empty map
      // still passes an empty set to the store.
      final Map<String, String> labelMap =
                     PBMUtil.getAllSystemLabels(
                        _inventoryService, providerNamespace, providerUuid);

      if (labelMap == null) {
         _logger.debug("No System Label found.");
         return;
      }

      final Set<CapabilityBasedProfile> profiles = new HashSet<CapabilityBasedProfile>();
      CapabilityBasedProfile profile = null;
      Iterator<String> keyIter = labelMap.keySet().iterator();

      while (keyIter.hasNext()) {
         String label = keyIter.next();
         String description = labelMap.get(label);

         // Each label becomes a capability profile in the provider's namespace. The profiles are
         // gathered in a HashSet, so profiles that compare equal are stored only once.
         profile = PBMUtil.getCapabilityBasedProfile(providerNamespace, label, description);
         profiles.add(profile);

         _logger.debug("Adding System Label: {}", label);
      }
      _profileStore.addLegacyProfilesForProvider(providerUuid, profiles);
   }

   /**
    * Fetch all capability profiles for Non-legacy provider.
    * @throws QsQueryException
    */
   private void addNonLegacyProviderProfiles(final String providerUuid)
                                   throws QsQueryException {
      final Set<CapabilityBasedProfile> profiles = new HashSet<CapabilityBasedProfile>();
      final CapabilityBasedProfile[] profileArray =
                                           _inventoryService.queryCapabilityProfile(providerUuid);
      // Without capability profiles, the method returns before querying default profiles, so
      // neither kind is stored for the provider.
      if (profileArray == null) {
         _logger.error("Provider " + providerUuid + " does not have capability profiles.");
         return;
      }
      profiles.addAll(Arrays.asList(profileArray));

      final Set<DefaultCapabilityBasedProfile> defaultProfiles =
                        new HashSet<DefaultCapabilityBasedProfile>();
      final DefaultCapabilityBasedProfile[] defaultProfileArray =
                    _inventoryService.queryDefaultCapabilityProfile(providerUuid);

      // Missing default profiles are only logged; the capability profiles are still stored,
      // together with an empty default set.
      if (defaultProfileArray == null) {
         _logger.error("Provider " + providerUuid +
                         " does not have default capability profiles.");
      } else {
         defaultProfiles.addAll(Arrays.asList(defaultProfileArray));
      }

      _profileStore.addNonLegacyProfilesForProvider(providerUuid, profiles, defaultProfiles);
   }

   /**
    * Finds namespace corresponding to a hub.
    * @return namespace corresponding hub, or null if the hub has no container ID.
    *
    * @throws QsQueryException when the hub or container cannot be queried
    */
   private String getHubNamespace(PlacementHub hub)
      throws QsQueryException {
      String datastoreType = null;
      try {
         // Resolution order: when the PMem feature is on, a PMem datastore short-circuits to the
         // PMem namespace. Otherwise the hub's container ID is looked up and its namespace is
         // resolved through PBMUtil.
         datastoreType = _vcQuery.getDatastoreType(hub.getHubId());
         if (Features.isEnabled("PMem") && DatastoreType.PMEM.is(datastoreType)) {
            return Namespace.PMEM_NS.getValue();
         }
      } catch (QsQueryRuntimeException e) {
         _logger.error("No namespace found for hub id:{}, type:{}", hub.getHubId(), datastoreType);
         // The rethrown cause is the checked QsQueryException this method declares; the runtime
         // wrapper is discarded.
         throw e.getCause();
      }

      String containerId = null;

      try {
         containerId = _vcQuery.getContainerId(hub.getHubId());

         _logger.debug("[getHubNamespace] containerId: {}", containerId);
      } catch (QsQueryRuntimeException e) {
         _logger.error("No container ID found for hub : " + hub.getHubId());
         throw e.getCause();
      }

      // A hub without a container ID gives null rather than an error, and callers treat null as
      // having no namespace.
      if (containerId == null) {
         _logger.error("No container ID found for hub : " + hub.getHubId());
         return null;
      }

      String objStorageNamespace = null;

      try {
         objStorageNamespace = PBMUtil.getContainerNamespace(_inventoryService,
                                                             _persistenceManager,
                                                             _pbmService,
                                                             _profileProcessor,
                                                             containerId);
      } catch (Exception e) { // NOPMD
         _logger.error("No namespace found for container : " + containerId);
         throw new QsQueryException("No namespace found for container", e);
      }

      if (objStorageNamespace != null) {
         _logger.debug("[getHubNamespace] objStorageNamespace: {}", objStorageNamespace);
      }
      else {
         _logger.debug("[getHubNamespace] objStorageNamespace is null.");
      }

      return objStorageNamespace;
   }

   // Get default profile per entity per container
   @Override
   public void fetchDefaultProfile(ServerObjectRef entity, String[] vvolType,
                                   Future<ProfileId[]> result) {

      // Returns the default profile IDs of the container behind a datastore entity, optionally
      // narrowed to VVol types. Every failure is delivered through the future before returning. An
      // entity whose type is not datastore (ignoring case), or whose key is blank, is rejected
      // before any query runs.
      String entityType = entity.getObjectType();

      if (!entityType.equalsIgnoreCase(ServerObjectRef.ObjectType.datastore.toString())
            || entity.getKey() == null || entity.getKey().trim().length() == 0) {
         _logger.error("Invalid entity : " + entity.getObjectType());
         result.setException(
                             new InvalidArgument("Invalid entity " + entity.getObjectType()));
         return;
      }

      String containerId = null;
      try {
         containerId = _vcQuery.getDatastoreContainerId(entity.getKey());
         _logger.debug("containerId - {}", containerId);
      } catch (QsQueryRuntimeException e) {
         // The cause of the query wrapper, not the wrapper itself, is set on the future.
         result.setException(e.getCause());
         return;
      }
      if (containerId == null || containerId.length() == 0) {
         _logger.error("Container Id is null for datastore : " + entity.getKey());
         result.setException(
                             new InvalidArgument(
                                                 "Container Id not found for datastore " +
                                                       entity.getKey()));
         return;
      }

      List<ProfileId> profileIdArray = null;
      // Every requested type must be one of the allowed names, matched case-sensitively. A single
      // bad entry fails the whole request and nothing is returned. Example: {Data, Swap} passes,
      // while {Data, data} is rejected.
      if (vvolType != null && vvolType.length > 0) {
         for (String vvol : vvolType) {
            if (vvol == null || vvol.trim().length() == 0 || !vvolTypeList.contains(vvol)) {
               result.setException(new InvalidArgument("Invalid vvolType"));
               return;
            }
         }
         // Matching works by membership, so a default profile appears once for each requested type
         // it carries; a profile listing both Data and Swap appears twice for a request of {Data,
         // Swap}.
         profileIdArray =
                          getProfilesForVvolType(containerId, Arrays.asList(vvolType));
         result.set(profileIdArray.toArray(new ProfileId[0]));
      }
      else {
         // Null or empty vvolType: return the default profiles of all types
         _logger.warn("Returning default profiles for config, swap and data");
         // A null or empty type array returns every default profile of the container, whatever its
         // types.
         profileIdArray =
                          getProfilesForContainer(containerId);
         _logger.debug("profileIdArray: {}", profileIdArray);
         result.set(profileIdArray.toArray(new ProfileId[0]));
      }
   }

   /**
    * Scans all default profiles in the store and keeps those whose container ID matches the given
    * one, ignoring case. Null entries and profiles without a container ID are skipped. The result
    * is a new, possibly empty list of fresh ProfileId objects with the same unique IDs.
    */
   private List<ProfileId> getProfilesForContainer(final String containerId) {
      final List<ProfileId> l = new ArrayList<ProfileId>();
      for (DefaultCapabilityBasedProfile defaultProfile :
                                            _profileStore.getDefaultProfiles()) {
         if (defaultProfile == null ||
               defaultProfile.getContainerId() == null ||
                   ! defaultProfile.getContainerId().equalsIgnoreCase(containerId)) {
            continue;
         }
         ProfileId profileId =
                               new ProfileId(
                                             defaultProfile.getProfileId().getUniqueId());
         l.add(profileId);
      }

      return l;
   }

   /**
    * Works like getProfilesForContainer, but also skips profiles with no VVol types, and adds a
    * profile's ID once for each of its types found in vvolTypes.
    */
   private List<ProfileId> getProfilesForVvolType(final String containerId,
                                                  final List<String> vvolTypes) {
      final List<ProfileId> l = new ArrayList<ProfileId>();
      for (DefaultCapabilityBasedProfile defaultProfile :
                                             _profileStore.getDefaultProfiles()) {
         if (defaultProfile == null ||
               defaultProfile.getContainerId() == null ||
               ! defaultProfile.getContainerId().equalsIgnoreCase(containerId) ||
                                                        defaultProfile.getVvolType() == null ||
                                                        defaultProfile.getVvolType().length <= 0) {
            continue;
         }
         for (String type : defaultProfile.getVvolType()) {
            if (vvolTypes.contains(type)) {
               l.add(new ProfileId(defaultProfile.getProfileId().getUniqueId()));
            }

         }
      }
      return l;
   }

   @Override
   public void queryAtomFeedQsProviderIds(Future<String[]> future) {
      // Returns every profile ID in the store as plain strings, with no category filter, whereas
      // fetchProfile returns none for a requirement category.
      future.set(_profileStore.getAllProfileIds().toArray(new String[0]));
   }

   /**
    * Check if the profileId associated with a legacy/non-legacy profile.
    */
   @Override
   public boolean isLegacyProfile(ProfileId profileId) {
      return _profileStore.isLegacy(profileId);
   }

   /**
    * Passes when a sub-profile is owned by the common namespace, since that covers every hub.
    * Otherwise each hub's namespace from getHubNamespace must be among the sub-profile owners, and
    * the first hub that fails stops the check with InvalidArgument naming hubs. Example: owners
    * {A, B} with hubs in A and C fails on the C hub; a hub with a null namespace fails the same
    * way.
    */
   private void validateNamespacePresence(CapabilityBasedProfile profile, PlacementHub[] hubs)
                                                                                 throws PBMFault {
      String profileId = profile.getProfileId().getUniqueId();
      Set<String> subProfileOwners = PBMUtil.extractSubProfileOwners(profile, _profileProcessor);

      if (subProfileOwners.contains(PBMUtils.getVMWCommonNamespace())) {
         return;
      }

      for (PlacementHub datastore : hubs) {
         String namespace = null;
         try {
            namespace = getHubNamespace(datastore);
         } catch (QsQueryException e) {
            final String errMsg =
                                  String.format(
                                    "Failed to validate using profile ID: %s as default profile for hubs.",
                                                profileId);
            _logger.error(errMsg, e);
            // A query failure on any hub aborts the whole check with a PBMFault converted from the
            // checked exception.
            throw (PBMFault) ExceptionUtil.convertException(e, PBMFault.class);
         }

         if (!subProfileOwners.contains(namespace)) {
            final String errMsg =
                  String.format("The hub ID: %s with namespace: %s does not belong to any " +
                                   "namespace in the profile ID: %s.",
                                datastore.getHubId(), namespace, profileId);
            _logger.error(errMsg);
            final InvalidArgument fault =
                                        new InvalidArgument("hubs");
            fault.setMessage(errMsg);
            throw fault;
         }
      }
   }

   /**
    * Completes the future with no value on success. Otherwise an InvalidArgument or PBMFault from
    * validation is handed over with PBMFault as the fault type, and runtime errors with
    * RuntimeFault; nothing is thrown.
    */
   @Override
   public void validateDefaultPolicyForHubs(CapabilityBasedProfile profile, PlacementHub[] hubs,
                                            Future<Void> f) {
      String profileId = profile.getProfileId().getUniqueId();
      _logger.debug("Validating using profile ID: {} as default profile for hubs.", profileId);
      try {
         validateNamespacePresence(profile, hubs);
      } catch (RuntimeException e) {
         final String errMsg =
                               String.format(
                                  "RuntimeException to validate using profile ID: %s as default profile for hubs.",
                                             profileId);
         _logger.error(errMsg, e);
         ExceptionUtil.setFutureException(e, f, RuntimeFault.class);
         return;
      } catch (Exception e) {
         final String errMsg =
                               String.format(
                                  "Failed to validate using profile ID: %s as default profile for hubs.",
                                             profileId);
         _logger.error(errMsg, e);
         ExceptionUtil.setFutureException(e, f, PBMFault.class);
         return;
      }
      _logger.debug("Successfully validated using profile ID: {} as default profile for hubs.",
                    profileId);
      f.set();
   }

   @Override
   public void querySpaceStatsForStorageContainer(ServerObjectRef entity,
                                                  ProfileId[] capabilityProfileId,
                                                  Future<DatastoreSpaceStatistics[]> result) {
      // Validates the entity in three steps (non-null, datastore type ignoring case, non-blank
      // key), each failing the future with InvalidArgument naming entity. Only then is the
      // container resolved and the storage service asked for statistics.
      if (entity == null) {
         _logger.error("Invalid entity - null.");
         InvalidArgument fault = new InvalidArgument("entity");
         fault.setMessage("Invlid entity - null");
         result.setException(fault);
         return;
      }

      String entityType = entity.getObjectType();
      if (entityType == null ||
            !entityType.equalsIgnoreCase(ServerObjectRef.ObjectType.datastore.toString())) {
         _logger.error("Invalid entity type: " + entity.getObjectType());
         InvalidArgument fault = new InvalidArgument("entity");
         fault.setMessage("Invalid entity object type");
         result.setException(fault);
         return;
      }

      if (entity.getKey() == null || entity.getKey().trim().length() == 0) {
         _logger.error("Invalid entity key: " + entity.getKey());
         InvalidArgument fault = new InvalidArgument("entity");
         fault.setMessage("Invalid entity key: " + entity.getKey());
         result.setException(fault);
         return;
      }

      String containerId = null;
      try {
         containerId = _vcQuery.getContainerId(entity.getKey());
         _logger.debug("[querySpaceStatsForStorageContainer]" +
                          " ContainerId retrieved: {} against datastoreId: {}",
                        containerId, entity.getKey());
      } catch (QsQueryRuntimeException e) {
         _logger.error("Error while retrieving ContainerId from entity key: " + entity.getKey());
         result.setException(e.getCause());
         return;
      }

      // A missing or empty container ID is reported as NotFound, while the malformed entities
      // above are reported as InvalidArgument.
      if (containerId == null || containerId.length() == 0) {
         _logger.error("Container Id is null for datastore : " + entity.getKey());
         NotFound fault = new NotFound();
         fault.setMessage("Container Id canot be found for datastore " + entity.getKey());
         result.setException(fault);
         return;
      }

      // Index positions are kept: a null ID stays a null entry, and a null input array is passed
      // on as null. Example: [p1, null, p3] becomes ["p1", null, "p3"].
      String[] profileIdArray = null;
      if (capabilityProfileId != null) {
         profileIdArray = new String[capabilityProfileId.length];
         for (int i = 0; i < capabilityProfileId.length; i++) {
            if (capabilityProfileId[i] != null) {
               profileIdArray[i] = capabilityProfileId[i].getUniqueId();
               _logger.debug("[querySpaceStatsForStorageContainer] profile id sent: {}",
                             profileIdArray[i]);
            }
         }
      }

      try {
         result.set(_storageService.spaceStatsForStorageContainer(containerId, profileIdArray));
         _logger.debug("[querySpaceStatsForStorageContainer] Successful");
      } catch (PBMFault fault) {
         // Only PBMFault is caught; a runtime failure from the storage service propagates to the
         // caller.
         ExceptionUtil.setFutureException(fault, result, PBMFault.class);
      }
   }

   @Override
   public void searchApplicableDefaultProfile(com.vmware.vim.binding.pbm.profile.Profile[] profiles,
                                              PlacementHubInfo[] hubInfo,
                                              Future<com.vmware.vim.binding.pbm.profile.Profile[]> f) {
      // Picks, from the given profiles, those usable as the default for all the given hubs. Every
      // hub must resolve to a namespace, or the whole search fails. A VVol default profile
      // qualifies only when every hub is of VVOL type; any other profile qualifies when its
      // sub-profile owners include the common namespace or every hub namespace.
      try {
         // Hub types are collected into a set so that allHubsVvol can test that DatastoreType.VVOL
         // is the only distinct type.
         Set<String> datastoreTypes = new HashSet<String>();
         for (PlacementHubInfo info : hubInfo) {
            datastoreTypes.add(info.getHubType());
         }

         Set<String> hubNamespaces = new HashSet<String>();
         for (PlacementHubInfo info : hubInfo) {
            String namespace = getHubNamespace(info.getHub());
            if (namespace == null) {
               final String errMsg =
                                     "Namespace not found for datastore:" +
                                           PBMUtil.serializeObject(info.getHub());
               _logger.error(errMsg);
               InvalidArgument fault = new InvalidArgument();
               fault.setMessage(errMsg);
               // InvalidArgument is a checked fault, so it lands in the final catch and reaches
               // the future with PBMFault as the fault type.
               throw fault;
            }
            hubNamespaces.add(namespace);
         }

         List<com.vmware.vim.binding.pbm.profile.Profile> applicableProfiles =
               new ArrayList<com.vmware.vim.binding.pbm.profile.Profile>();
         boolean allHubsVvol = false;
         if (datastoreTypes.size() == 1 && datastoreTypes.contains(DatastoreType.VVOL.getValue())) {
            allHubsVvol = true;
         }

         // Example: for hubs with namespaces A and B, a profile owned by {A, B, C} qualifies and
         // one owned by {A} does not. With no hubs the namespace set is empty, so containsAll is
         // true and every non-VVol-default profile qualifies, while VVol default profiles do not.
         for (com.vmware.vim.binding.pbm.profile.Profile profile : profiles) {
            // Every entry is cast to CapabilityBasedProfile, so any other profile type ends in a
            // runtime failure that reaches the future as RuntimeFault.
            CapabilityBasedProfile cbpProfile = (CapabilityBasedProfile) profile;
            if (CapabilityBasedProfile.SystemCreatedProfileType.VVolDefaultProfile.toString()
               .equals(cbpProfile.getSystemCreatedProfileType())) {
               if (allHubsVvol) {
                  applicableProfiles.add(profile);
               }
            } else {
               Set<String> subProfileOwners =
                                              PBMUtil.extractSubProfileOwners(cbpProfile,
                                                                              _profileProcessor);
               if (subProfileOwners.contains(PBMUtils.getVMWCommonNamespace())
                   || subProfileOwners.containsAll(hubNamespaces)) {
                  applicableProfiles.add(profile);
               }
            }
         }
         f.set(applicableProfiles.toArray(
               new com.vmware.vim.binding.pbm.profile.Profile[applicableProfiles.size()]));
      } catch (RuntimeException e) {
         final String errMsg =
                               String.format("RuntimeException occured to search applicable "
                                             + "default profile for hubs: %s",
                                             PBMUtil.serializeObject(hubInfo));
         _logger.error(errMsg, e);
         ExceptionUtil.setFutureException(e, f, RuntimeFault.class);
      } catch (Exception e) {
         final String errMsg =
                               String.format("Failed to search applicable default profile "
                                             + "for hubs: %s",
                                             PBMUtil.serializeObject(hubInfo));
         _logger.error(errMsg, e);
         ExceptionUtil.setFutureException(e, f, PBMFault.class);
      }
   }

   @Override
   public SubProfileOwnerData validateSubProfileAndGetOwnerInfo(
                                    SubProfileCapabilityConstraints.SubProfile subProfile)
      throws InvalidArgument {

      // Validation runs first, so namespace and line-of-service conflicts are reported as
      // InvalidArgument before any owner data is computed.
      validateLineOfService(subProfile);
      return getOwnerInfo(subProfile);

   }

   /**
    * Determine owner ID, namespace type and legacy flag from the sub-profile's capability
    * instances.
    * @param subProfile
    */
   private SubProfileOwnerData getOwnerInfo(SubProfileCapabilityConstraints.SubProfile subProfile) {

      final List<SubProfileOwnerData> spOwnerDataList = new ArrayList<SubProfileOwnerData>();

      final CapabilityInstance[] capInstances = subProfile.getCapability();

      // Tag and IO filter capabilities are ignored. A DSP reference is replaced by the first
      // capability of the referenced profile, so owners come from the namespace that DSP actually
      // uses. The remaining capabilities are folded into a list of owner entries by
      // processCapIntance, and getOwner then chooses one.
      for (CapabilityInstance capInstance : capInstances) {
         String schemaNamespace = capInstance.getId().getNamespace();
         if (PBMUtils.isTagNamespace(schemaNamespace) ||
               PBMUtils.isIOFilterNamespace(schemaNamespace)) {
            continue;
         }

         if (PBMUtils.isDataServiceNamespace(capInstance.getId().getNamespace())) {
            // Get capability instance from DSP
            final String dspId = capInstance.getId().getId();
            capInstance = getDataServiceCapability(dspId);

            if (capInstance == null) {
               final String msg = String.format("DSP with ID %s does not exist", dspId);
               _logger.error(msg);
               throw ExceptionUtil.createInvalidArgumentException(msg, "subProfile");
            }
         }
         processCapIntance(capInstance, spOwnerDataList);
      }

      return getOwner(spOwnerDataList);
   }

   /**
    * Groups the entries by namespace type and returns the first entry of the highest-ranked type
    * present: persistence, then persistence data service, then external VAIO, then internal VAIO.
    * Returns null when none of these types is present, for example when the sub-profile holds only
    * tag or IO filter rules.
    */
   private SubProfileOwnerData getOwner(final List<SubProfileOwnerData> spOwnerDataList) {
      Map<String, List<SubProfileOwnerData>> nsTypeToSpOwnerDataListMap =
         new HashMap<String, List<SubProfileOwnerData>>();
      for (SubProfileOwnerData spOwnerData : spOwnerDataList) {
         List<SubProfileOwnerData> spOwnerDatas =
                           nsTypeToSpOwnerDataListMap.get(spOwnerData.getNsType().toString());
         if (spOwnerDatas == null) {
            spOwnerDatas = new ArrayList<SubProfileOwnerData>();
            nsTypeToSpOwnerDataListMap.put(spOwnerData.getNsType().toString(), spOwnerDatas);
         }
         spOwnerDatas.add(spOwnerData);
      }

      List<SubProfileOwnerData> spOwnerDatas =
                        nsTypeToSpOwnerDataListMap.get(
                                          SchemaNamespaceInfo.NamespaceTypeEnum.PERSISTENCE.toString());
      if (spOwnerDatas != null) {
         return spOwnerDatas.get(0);
      }

      spOwnerDatas =
              nsTypeToSpOwnerDataListMap.get(
                         SchemaNamespaceInfo.NamespaceTypeEnum.PERSISTENCE_DATA_SERVICE.toString());
      if (spOwnerDatas != null) {
         return spOwnerDatas.get(0);
      }

      spOwnerDatas =
              nsTypeToSpOwnerDataListMap.get(
                         SchemaNamespaceInfo.NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE.toString());
      if (spOwnerDatas != null) {
         return spOwnerDatas.get(0);
      }

      spOwnerDatas =
              nsTypeToSpOwnerDataListMap.get(
                         SchemaNamespaceInfo.NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE.toString());
      if (spOwnerDatas != null) {
         return spOwnerDatas.get(0);
      }

      return null;
   }

   private SubProfileOwnerData getSubProfileOwnerData(final SchemaNamespaceInfo schNsInfo) {
      return new SubProfileOwnerData(schNsInfo.getOwnerIds(),
                                     schNsInfo.getNamespaceType(),
                                     schNsInfo.isLegacySchema());
   }

   /**
    * Folds one capability's namespace into the owner list. The first existing entry sharing an
    * owner ID is removed and replaced, at the end of the list, by a merge of the shared owner IDs,
    * the merged namespace type and the existing legacy flag; without overlap a new entry is
    * appended. Example: an entry {X, Y} persistence plus namespace owners {Y, Z} of persistence
    * data service becomes {Y} persistence.
    */
   private void processCapIntance(final CapabilityInstance capInstance,
                                  final List<SubProfileOwnerData> spOwnerDataList) {

      final String schemaNamespace = capInstance.getId().getNamespace();
      _logger.debug("Processing capability instance ID {} belonging to namespace {}",
                    capInstance.getId().getId(), schemaNamespace);

      // The cache entry must exist for the namespace, because its owner IDs are read without a
      // null check.
      final SchemaNamespaceInfo schNsInfo = _policyDataCache.fetchNamespaceInfo(schemaNamespace);
      _logger.debug("SchemaNamespaceInfo is {}", schNsInfo);

      if (spOwnerDataList.size() != 0) {
         boolean found = false;
         SubProfileOwnerData src = null;
         Iterator<SubProfileOwnerData> it = spOwnerDataList.iterator();
         while (it.hasNext()) {
            SubProfileOwnerData spOwnerData = it.next();
            Set<String> res = Sets.intersection(spOwnerData.getOwnerIds(),
                                                schNsInfo.getOwnerIds());
            if (res.size() > 0) {
               found = true;
               src = spOwnerData;
               // The matched entry is removed through the iterator so the list is not changed
               // behind the loop, and only the first overlapping entry is merged.
               it.remove();
               break;
            }
         }

         if (! found) {
            SubProfileOwnerData spOwnerData = getSubProfileOwnerData(schNsInfo);
            _logger.debug("Could not find the SubProfileOwnerData so adding a new one to the list :"
                          + " {}", spOwnerData);
            spOwnerDataList.add(spOwnerData);
            return;
         }

         SubProfileOwnerData spOwnerData = mergeSubProfileOwnerData(src,
                                                               getSubProfileOwnerData(schNsInfo));
         _logger.debug("Merged SubProfileOwnerData : {}", spOwnerData);
         spOwnerDataList.add(spOwnerData);
      } else {
         spOwnerDataList.add(getSubProfileOwnerData(schNsInfo));
      }
   }

   /**
    * The legacy flag is taken from the first, existing entry only.
    */
   private SubProfileOwnerData mergeSubProfileOwnerData(final SubProfileOwnerData spod1,
                                                        final SubProfileOwnerData spod2) {
      return new SubProfileOwnerData(
         mergeOwnerIds(spod1.getOwnerIds(), spod2.getOwnerIds()),
         mergeNamespaceType(spod1.getNsType(), spod2.getNsType()),
         spod1.isLegacy());
   }

   /**
    * Merge the ownerIds by finding the common ownerId.
    */
   private Set<String> mergeOwnerIds(Set<String> ownerIds1, Set<String> ownerIds2) {
      // Called only when the two sets share an element, so the result is never empty. Example: {X,
      // Y} and {Y, Z} give {Y}.
      return Sets.intersection(ownerIds1, ownerIds2);
   }

   /**
    * Equal types merge to themselves, and persistence with persistence data service, in either
    * order, merges to persistence. Any other mix, such as persistence with a VAIO type, raises a
    * RuntimeException that escapes validateSubProfileAndGetOwnerInfo unconverted.
    */
   private SchemaNamespaceInfo.NamespaceTypeEnum mergeNamespaceType(
                                    final SchemaNamespaceInfo.NamespaceTypeEnum namespaceType1,
                                    final SchemaNamespaceInfo.NamespaceTypeEnum namespaceType2) {
      if (namespaceType1.equals(namespaceType2)) {
         return namespaceType1;
      } else if (SchemaNamespaceInfo.NamespaceTypeEnum.PERSISTENCE.equals(namespaceType1)
                                                && SchemaNamespaceInfo.NamespaceTypeEnum.PERSISTENCE_DATA_SERVICE.
                                                                      equals(namespaceType2)) {
         return namespaceType1;
      } else if (SchemaNamespaceInfo.NamespaceTypeEnum.PERSISTENCE_DATA_SERVICE.equals(namespaceType1)
                                                && SchemaNamespaceInfo.NamespaceTypeEnum.PERSISTENCE.
                                                                      equals(namespaceType2)) {
         return namespaceType2;
      } else {
         final String msg = String.format("Invalid namespace type combination [%s, %s] received",
                                          namespaceType1, namespaceType2);
         _logger.error(msg);
         throw new RuntimeException(msg);
      }
   }

   /**
    * Builds the key under which a line of service may be claimed by only one namespace.
    * Replication is keyed by its line of service alone, so replication capabilities of every
    * namespace type share one key. Other lines of service combine the namespace type and line of
    * service with '#', so the same line of service under two types gives two keys.
    */
   private String getLosKey(SchemaNamespaceInfo schNsInfo) {
      if (LineOfServiceInfo.LineOfServiceEnum.REPLICATION.toString()
            .equals(schNsInfo.getLineOfService())) {
         return schNsInfo.getLineOfService();
      }
      return schNsInfo.getNamespaceType().toString() + "#" + schNsInfo.getLineOfService();
   }

   /**
    * Validate the capability instances of a subProfile's line of service.
    * @param subProfile
    */
   private void validateLineOfService(final SubProfileCapabilityConstraints.SubProfile subProfile) {
      // Runs two passes: regular capabilities first, then DSP references, whose namespace comes
      // from the first capability of the DSP's first sub-profile. Both passes narrow the shared
      // persistence owner set and claim line-of-service keys in losToSchemaMap. A final check
      // demands a persistence rule whenever a persistence data service rule is present, and every
      // violation is an InvalidArgument naming subProfile.
      final Set<String> compatiblepersistenceNs = new HashSet<String>();
      final Map<String, String> losToSchemaMap = new HashMap<String, String>();
      final List<CapabilityInstance> dspCapInstances = new ArrayList<CapabilityInstance>();

      boolean hasPersistenceRule = false;
      boolean hasDataServiceRule = false;

      for (CapabilityInstance capInstance : subProfile.getCapability()) {
         final String schemaNamespace = capInstance.getId().getNamespace();
         final String capId = capInstance.getId().getId();
         _logger.debug("Validating capability ID {} and namespace {}", capId, schemaNamespace);

         // Not validating tag and IOFilters categories
         if (PBMUtils.isTagNamespace(schemaNamespace) ||
               PBMUtils.isIOFilterNamespace(schemaNamespace)) {
            continue;
         }

         if (PBMUtils.isDataServiceNamespace(capInstance.getId().getNamespace())) {
            // Add DSP capabilities. Process them later
            dspCapInstances.add(capInstance);
            continue;
         }

         final SchemaNamespaceInfo schNsInfo = _policyDataCache.fetchNamespaceInfo(schemaNamespace);
         _logger.debug("SchemaNamespaceInfo is {}", schNsInfo);

         // Only a regular capability can set hasPersistenceRule; a DSP can set only
         // hasDataServiceRule, so a DSP never satisfies the final persistence requirement.
         if (SchemaNamespaceInfo.NamespaceTypeEnum.PERSISTENCE.toString()
                                          .equals(schNsInfo.getNamespaceType().toString())) {
            hasPersistenceRule = true;
         }

         if (SchemaNamespaceInfo.NamespaceTypeEnum.PERSISTENCE_DATA_SERVICE.toString()
                                          .equals(schNsInfo.getNamespaceType().toString())) {
            hasDataServiceRule = true;
         }

         validateCompatiblePersistenceNamespace(schNsInfo, compatiblepersistenceNs, capId,
                                                schemaNamespace);

         // In this pass, a key may be claimed again by the same namespace, so several rules of one
         // namespace pass. Example: two rules of namespace N under one key pass, while a later
         // rule of namespace M under that key is rejected.
         final String key = getLosKey(schNsInfo);
         final String existingSchemaNamespace = losToSchemaMap.get(key);
         if (existingSchemaNamespace == null) {
            losToSchemaMap.put(key, schemaNamespace);
         } else if (!existingSchemaNamespace.equals(schemaNamespace)) {
            final String msg =
                               String.format("Capability ID (%s) belonging to namespace (%s) "
                                             + "is not allowed since "
                                             + "we already have "
                                             + "capabilities with namespace (%s) and "
                                             + "line of service (%s)",
                                             capId, schemaNamespace, existingSchemaNamespace,
                                             schNsInfo.getLineOfService());
            _logger.error(msg);

            throw ExceptionUtil.createInvalidArgumentException(msg, "subProfile");
         }
      }

      // Validate and process DSPs
      for (CapabilityInstance capInstance : dspCapInstances) {

         final String capId = capInstance.getId().getId();
         _logger.debug("Validating DSP ID {}", capId);

         // Each DSP is loaded synchronously through the profile manager, and a missing DSP is
         // reported as an InvalidArgument.
         final CapabilityBasedProfile dsp = retrieveProfileContent(capId);

         if (dsp == null) {
            final String msg = String.format("DSP with ID (%s) does not exist", capId);
            _logger.error(msg);

            throw ExceptionUtil.createInvalidArgumentException(msg, "subProfile");
         }

         // Assumes the DSP's constraints are sub-profile constraints with at least one sub-profile
         // holding at least one capability.
         final SubProfileCapabilityConstraints.SubProfile dspSubProfile =
                           ((SubProfileCapabilityConstraints) dsp.getConstraints()).
                                                                    getSubProfiles()[0];
         final String dspNamespace = dspSubProfile.getCapability()[0].getId().getNamespace();
         _logger.debug("Validating DSP with ID {} and namespace {}", capId, dspNamespace);

         final SchemaNamespaceInfo dspSchNsInfo =
                                                  _policyDataCache.fetchNamespaceInfo(dspNamespace);

         if (dspSchNsInfo == null) {
            final String msg =
                               String.format("DSP ID (%s) has unknown schema namespace (%s)",
                                             capId, dspNamespace);
            _logger.error(msg);

            throw ExceptionUtil.createInvalidArgumentException(msg, "subProfile");

         }
         _logger.debug("DSP's SchemaNamespaceInfo is {}", dspSchNsInfo);

         validateCompatiblePersistenceNamespace(dspSchNsInfo, compatiblepersistenceNs, capId,
                                                dspNamespace);

         if (SchemaNamespaceInfo.NamespaceTypeEnum.PERSISTENCE_DATA_SERVICE.toString()
                                          .equals(dspSchNsInfo.getNamespaceType().toString())) {
            hasDataServiceRule = true;
         }

         final String key = getLosKey(dspSchNsInfo);
         final String existingSchemaNamespace = losToSchemaMap.get(key);
         // Unlike the first pass, any earlier claim of the key is rejected, even one by the same
         // namespace, so a DSP cannot share a line of service with another rule or DSP. Example: a
         // DSP in namespace N fails after a regular rule of N with the same key.
         if (existingSchemaNamespace == null) {
            losToSchemaMap.put(key, dspNamespace);
         } else {
            final String msg =
                               String.format("DSP ID (%s) belonging to namespace (%s) is not allowed "
                                             + "since we already have "
                                             + "capabilities with namespace (%s) and "
                                             + "line of service (%s)",
                                             capId, dspNamespace, existingSchemaNamespace,
                                             dspSchNsInfo.getLineOfService());
            _logger.error(msg);

            throw ExceptionUtil.createInvalidArgumentException(msg, "subProfile");
         }
      }

      // Data service rules require persistence rule
      if (hasDataServiceRule && !hasPersistenceRule) {
         final String msg = "The subProfile must have at least one persistence rule because "
                            + "it has persistence based data service rules.";

         throw ExceptionUtil.createInvalidArgumentException(msg, "subProfile");
      }
   }

   /**
    * Only persistence and persistence data service namespaces take part. The first one seeds the
    * set with its owner IDs; each later one must share at least one owner, and the set narrows to
    * the overlap. Example: {A, B}, then {B, C}, narrows to {B}, after which {C} is rejected.
    */
   private void validateCompatiblePersistenceNamespace(final SchemaNamespaceInfo
                                                       schNsInfo,
                                                       final Set<String>
                                                       compatiblepersistenceNs,
                                                       final String capId,
                                                       final String schemaNamespace) {
      if (SchemaNamespaceInfo.NamespaceTypeEnum.PERSISTENCE.toString()
                                       .equals(schNsInfo.getNamespaceType().toString())
         || SchemaNamespaceInfo.NamespaceTypeEnum
               .PERSISTENCE_DATA_SERVICE
                  .toString()
                     .equals(schNsInfo.getNamespaceType().toString())) {
         if (compatiblepersistenceNs.size() == 0) {
            compatiblepersistenceNs.addAll(schNsInfo.getOwnerIds());
         } else {
            final Set<String> res = Sets.intersection(compatiblepersistenceNs,
                                                      schNsInfo.getOwnerIds());
            if (res.size() == 0) {
               final String msg =
                                  String.format("Capability ID (%s) belonging to namespace (%s) is "
                                                + "not allowed since the persistence namespace does not "
                                                + "match with other capabilities in the sub-profile",
                                                capId, schemaNamespace);
               _logger.error(msg);
               throw ExceptionUtil.createInvalidArgumentException(msg, "subProfile");
            }
            // The intersection is a Guava view backed by compatiblepersistenceNs, so it is copied
            // before the clear; clearing first would empty the view and store nothing.
            final Set<String> newCompatiblePersistenceNs = new HashSet<String>(res);
            compatiblepersistenceNs.clear();
            compatiblepersistenceNs.addAll(newCompatiblePersistenceNs);
         }
      }

   }

   /**
    * Get the DSP capability from the profile's single capability instance.
    * @param profileId DSP profile ID to fetch content for.
    * @return the DSP capability instance
    */
   private CapabilityInstance getDataServiceCapability(final String profileId) {
      // Returns null only when the DSP profile cannot be found. Otherwise it takes the first
      // capability of the first sub-profile, assuming sub-profile constraints.
      final CapabilityBasedProfile profile = retrieveProfileContent(profileId);
      if (profile == null) {
         return null;
      }
      final SubProfileCapabilityConstraints spCapConstraints =
                           (SubProfileCapabilityConstraints) profile.getConstraints();

      return spCapConstraints.getSubProfiles()[0].getCapability()[0];
   }

   /**
    * @return capability profile content for the given profile ID
    */
   private CapabilityBasedProfile retrieveProfileContent(final String profileId) {
      // Calls the profile manager asynchronously and blocks on the future. Interruption and
      // execution failures become RuntimeException with the DSP ID in the message, keeping the
      // execution failure's cause. Only the first returned profile is used, cast to
      // CapabilityBasedProfile, and a null or empty result gives null.
      final Future<com.vmware.vim.binding.pbm.profile.Profile[]> future =
            new ClientFutureImpl<com.vmware.vim.binding.pbm.profile.Profile[]>();
      _pbmService.getProfileManager()
           .retrieveContent(new ProfileId[] { new ProfileId(profileId) }, future);

      com.vmware.vim.binding.pbm.profile.Profile[] profiles = null;
      try {
         profiles = future.get();
      } catch (InterruptedException e) {
         final String msg = String.format("InterruptedException occurred while querying content"
                                          + " of DSP ID (%s)", profileId);
         _logger.error(msg);

         throw new RuntimeException(msg, e);
      } catch (ExecutionException e) {
         final String msg = String.format("ExecutionException occurred while querying content "
                                          + "of DSP ID (%s)", profileId);
         _logger.error(msg);

         throw new RuntimeException(msg, e.getCause());
      }

      if (profiles == null || (profiles.length == 0)) {
         return null;
      }
      return (CapabilityBasedProfile)profiles[0];
   }

   @Override
   public boolean isVaioCapability(final CapabilityInstance capInstance) {
      // Tag capabilities are never VAIO. A DSP reference is resolved and the check repeats on the
      // DSP's own capability. Otherwise the namespace type from the cache decides, and either
      // internal or external VAIO data service gives true.
      final String namespace = capInstance.getId().getNamespace();
      if (PBMUtils.isTagNamespace(namespace)) {
         return false;
      }

      // Recurses on the DSP's capability; a DSP that is not found is rejected as an invalid
      // argument.
      if (PBMUtils.isDataServiceNamespace(namespace)) {
         // Get capability instance from DSP
         final String dspId = capInstance.getId().getId();
         final CapabilityInstance dspCapInstance = getDataServiceCapability(dspId);
         if (dspCapInstance == null) {
            final String msg = String.format("DSP with ID %s does not exist", dspId);
            _logger.error(msg);
            throw ExceptionUtil.createInvalidArgumentException(msg, "capInstance");
         }

         return isVaioCapability(dspCapInstance);
      }

      final SchemaNamespaceInfo schNsInfo = _policyDataCache.fetchNamespaceInfo(namespace);

      final boolean isVaio =
         SchemaNamespaceInfo.NamespaceTypeEnum.INTERNAL_VAIO_DATA_SERVICE
               .equals(schNsInfo.getNamespaceType()) ||
               SchemaNamespaceInfo.NamespaceTypeEnum.EXTERNAL_VAIO_DATA_SERVICE
                     .equals(schNsInfo.getNamespaceType());

      return isVaio;
   }

   @Override
   public String getLineOfService(String schemaNamespace) {
      // An unknown namespace is reported as InvalidArgument naming schemaNamespace instead of
      // returning null.
      SchemaNamespaceInfo schNsInfo = _policyDataCache.fetchNamespaceInfo(schemaNamespace);
      if (schNsInfo == null) {
         String msg = String.format("Unknown schema namespace %s", schemaNamespace);
         _logger.error(msg);
         throw ExceptionUtil.createInvalidArgumentException(msg, "schemaNamespace");
      }
      return schNsInfo.getLineOfService();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void preProvisionValidate(ValidationContext context)
                                                        throws ValidationException {
      // Order matters: the domain profiles must be in the context before replication sub-profiles
      // are chosen, since that step reads them from the context and fails when one is missing. The
      // validators run last, on the filled context.
      setDomainPolicyInContext(context);
      setApplicableReplicationSubProfile(context);
      _logger.debug("Starting pre-provision validation");
      allValidators.validate(context);
      _logger.debug("All pre-provision validation successful");
   }

   /**
    * Fetches the domain profiles ({@link com.vmware.spbm.domain.policy.Profile}) for the
    * profile ids of the defined policy associations and sets them in the context.
    */
   private void setDomainPolicyInContext(ValidationContext context) {
      // Uses a set so each profile is converted once even when several associations share it.
      // Associations with other spec types or an empty ID are skipped.
      Set<String> profileIds = new HashSet<String>();
      for (PolicyAssociation pa: context.getVmAssociations().getPolicyAssociations()) {
         ProfileSpec profileSpec = pa.getPolicySpec();
         if (profileSpec instanceof DefinedProfileSpec) {
            DefinedProfileSpec definedProfile = (DefinedProfileSpec)profileSpec;
            String profileId = definedProfile.getProfileId();
            if (!Strings.isNullOrEmpty(profileId)) {
               profileIds.add(profileId);
            }
         }
      }
      try {
         context.setProfileIdToDomainProfile(
            _profileProcessor.getProfileIdsToProfiles(profileIds)
         );
      } catch (Exception e) {
         // Any conversion failure becomes a RuntimeException, not a ValidationException, so it
         // escapes preProvisionValidate unchecked.
         String msg = "Error when setting up context for validation";
         throw new RuntimeException(msg, e);
      }
      _logger.debug("Done setting {} domain profile(s) in validation context",
                   profileIds.size());

   }

   /**
    * Identifies and sets the applicable replication subprofiles in the
    * {@link ValidationContext}.
    *
    * @param context
    *           of the validation
    * @throws ValidationException
    *            when a profile of an association cannot be found in the context or there is
    *            an error fetching the applicable subprofiles
    */
   private void setApplicableReplicationSubProfile(ValidationContext context)
      throws ValidationException {
      try {
         // For each association with a defined profile, finds the sub-profile applicable to the
         // hub's persistence namespace. The sub-profile is added to the context under the
         // association's profile and hub key only when replication applies to it on that
         // namespace. Associations with an empty profile ID are skipped with a warning.
         for (PolicyAssociation pa : context.getVmAssociations().getPolicyAssociations()) {
            ProfileSpec profileSpec = pa.getPolicySpec();
            if (profileSpec instanceof DefinedProfileSpec) {
               DefinedProfileSpec definedProfile = (DefinedProfileSpec)profileSpec;
               String profileId = definedProfile.getProfileId();

               if (Strings.isNullOrEmpty(profileId)) {
                  _logger.warn("Skipping validation of policy {} without profile id associated"
                                        + " with {}",
                              definedProfile.getProfileData(), pa.getEntity());
               } else {
                  String entityId = pa.getEntity().getKey();
                  Profile profile = (Profile) context.getProfileIdToDomainProfile().get(profileId);

                  // A missing domain profile means the previous step did not convert this ID, and
                  // validation stops with a ValidationException.
                  if (profile == null) {
                     String msg = "Cannot find profile: " + profileId + " for entity: " + entityId;
                     _logger.error(msg);
                     throw new ValidationException(msg);
                  }

                  String hubNamespace = fetchHubNamespace(pa.getHub());
                  String hubId = pa.getHub().getHubId();
                  SubProfile subProfile = profile.getApplicableSubProfile(hubNamespace,
                                                                          _profileProcessor);
                  if (subProfile == null) {
                     _logger.info("No applicable sub profile for {} on hub {} with namespace {}"
                                  + " for entity {}.",
                                  profileId, hubId, hubNamespace, entityId);

                  } else if (subProfile.isReplicationApplicable(_profileProcessor, hubNamespace)) {
                     _logger.debug("Found applicable replication subprofile of {} on {} for"
                                   + " entity {}",
                                   profileId, hubId, entityId);
                     context.addApplicableReplicationSubProfile(
                        ValidationContext.getProfileIdHubIdKey(pa), subProfile
                     );
                  }
               }
            }
         }
      } catch (ValidationException ve) {
         // ValidationException is rethrown unchanged so the generic handler below does not wrap it
         // a second time; every other failure becomes a ValidationException with the original as
         // its cause.
         throw ve;
      } catch (Exception e) {
         String msg = "Internal error during SPBM validation";
         _logger.warn(msg, e);
         throw new ValidationException(msg, e);
      }
   }

   /**
    * Finds the persistence namespace of a hub from its storage IDs.
    * @return namespace corresponding hub, or null if none is found.
    */
   private String fetchHubNamespace(PlacementHub hub) {
      // Builds a datastore reference from the hub's type and ID, lists its storage IDs, and
      // returns the persistence namespace of the first storage ID the cache knows. Example: for
      // IDs [s1, s2] where only s2 is known, the result is s2's namespace; with no IDs, or none
      // known, it is null.
      ManagedObjectReference datastoreMoref = new ManagedObjectReference(hub.getHubType(),
         hub.getHubId(), null);
      List<String> storageIds = _vcQuery.getStorageIds(datastoreMoref);

      String persistenceNamespace = null;
      for (String storageId : storageIds) {
         persistenceNamespace = _policyDataCache.fetchPersistenceNamespace(storageId);
         if (persistenceNamespace != null) {
            break;
         }
      }
      return persistenceNamespace;
   }
}

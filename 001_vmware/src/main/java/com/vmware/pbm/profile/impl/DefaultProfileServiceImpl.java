/*
 * Manages default requirement profiles for datastore placement hubs: assigning them, querying
 * them, listing hubs per profile, pruning records for vanished hubs, and searching applicable
 * profiles through providers. Assign, query and search share one validation chain: every hub must
 * have the datastore hub type, and every hub must resolve to a datastore type, either through
 * per-hub inventory calls or, with the RISE feature on, one batch VcQuery lookup. Assign and
 * search also reject hubs that are neither object-based nor PMem. Assignments are stored as
 * hub-to-profile records through the persistence manager, and remote ProfileProvider objects are
 * called through futures. The four setters must run before any other method, because no field is
 * set elsewhere.
 */
package com.vmware.pbm.profile.impl;

import com.google.common.collect.ImmutableMap;
import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.pbm.persist.model.DefaultProfileForHub;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.placement.impl.HubFinderRegistryImpl;
import com.vmware.pbm.profile.DefaultProfileService;
import com.vmware.pbm.profile.ProfileProviderRegistryService;
import com.vmware.pbm.util.InventoryService;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.pbm.fault.LegacyHubsNotSupported;
import com.vmware.vim.binding.pbm.fault.NonExistentHubs;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.fault.ProfileStorageFault;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementHubInfo;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultProfileServiceImpl implements DefaultProfileService {
   /**
    * Message for the invalid-argument exception that assignDefaultRequirementProfile throws when a
    * PMem default profile type is given while the PMem feature is off.
    */
   public static final String PMEM_FEATURE_IS_NOT_SUPPORTED = "PMem feature is not supported";

   private static Logger _logger = LoggerFactory.getLogger(DefaultProfileServiceImpl.class);
   /**
    * Injected collaborators; each stays null until its setter runs, and the methods dereference
    * them without checks.
    */
   private PersistenceManager _persistenceManager;
   private VcQuery _vcQuery;
   private InventoryService _inventoryService;
   private ProfileProviderRegistryService _profProviderReg;

   public void setPersistenceManager(PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
   }

   public void setVcQuery(VcQuery vcQuery) {
      this._vcQuery = vcQuery;
   }

   /**
    * Inventory service to use.
    *
    * @param inventoryService
    */
   public void setInventoryService(InventoryService inventoryService) {
      this._inventoryService = inventoryService;
   }

   /**
    * Profile provider registry to use.
    *
    * @param profProviderReg
    */
   public void setProfileProviderRegistry(ProfileProviderRegistryService profProviderReg) {
      this._profProviderReg = profProviderReg;
   }

   /**
    * Verify that the hub type for all hubs is datastore.
    *
    * @param hubs
    * @throws InvalidArgument
    */
   public void validateHubsAreDatastores(PlacementHub[] hubs) throws InvalidArgument {
      // Stops at the first hub whose type is not the datastore type, so the fault names only that
      // hub and later hubs are not checked.
      for (PlacementHub datastore : hubs) {
         if (!HubFinderRegistryImpl.DATASTORE_TYPE.equals(datastore.getHubType())) {
            InvalidArgument fault = new InvalidArgument();
            String errMsg = String.format("Invalid hub type: %s given for hub ID: %s. "
                  + "Must pass only datastore.", datastore.getHubType(), datastore.getHubId());
            fault.setMessage(errMsg);
            _logger.error(errMsg);
            throw fault;
         }
      }
   }

   /**
    * Verify that all hubs exist. If all hubs exist, return the types of all hubs. The return
    * value here has the same size as the input hubs.
    *
    * @param hubs
    * @return
    * @throws PBMFault
    * @throws NonExistentHubs
    */
   private List<PlacementHubInfo> validateExistenceAndGetDatastoreTypeFromIS(PlacementHub[] hubs)
         throws PBMFault,
            NonExistentHubs {
      // Missing hubs are collected rather than thrown one at a time, so a single NonExistentHubs
      // fault lists all of them.
      List<PlacementHub> nonExistentHubs = new ArrayList<>();
      List<PlacementHubInfo> hubInfoList = new ArrayList<>();
      for (int i = 0; i < hubs.length; i++) {
         String hubId = hubs[i].getHubId();
         String type = null;
         try {
            // One inventory call per hub; an exception here aborts the whole check as a PBMFault,
            // unlike an empty answer, which only marks the hub as missing.
            type = _inventoryService.getDatastoreType(hubId);
         } catch (Exception e) {
            PBMFault fault = new PBMFault();
            String errMsg = "Failed to validate existence of hub: " + hubs[i];
            fault.setMessage(errMsg);
            _logger.error(errMsg, e);
            throw fault;
         }
         // A null or empty type is how a missing hub shows up.
         if (type == null || type.length() == 0) {
            _logger.error("There is no hub corresponding to ID: {}", hubId);
            nonExistentHubs.add(hubs[i]);
         } else {
            hubInfoList.add(new PlacementHubInfo(hubs[i], type));
         }
      }
      // The list is returned only when every hub resolved, so it has the same size and order as
      // the input array, and callers index it in parallel with hubs.
      if (!nonExistentHubs.isEmpty()) {
         NonExistentHubs fault = new NonExistentHubs();
         fault.setHubs(nonExistentHubs.toArray(new PlacementHub[nonExistentHubs.size()]));
         fault.setMessage("Non existent hubs given.");
         throw fault;
      }
      return hubInfoList;
   }

   /**
    * The RISE feature flag picks the lookup path: off uses per-hub inventory calls, on uses a
    * single batch query. Both paths throw NonExistentHubs listing every hub whose type could not
    * be found.
    */
   private List<PlacementHubInfo> validateExistenceAndGetDatastoreType(PlacementHub[] hubs)
         throws PBMFault,
            NonExistentHubs {
      if (!Features.isEnabled("RISE")) {
         return validateExistenceAndGetDatastoreTypeFromIS(hubs);
      }

      List<PlacementHubInfo> hubInfoList = new ArrayList<>();
      // Returns an empty list without querying when there is nothing to look up.
      if (hubs == null || hubs.length == 0) {
         return hubInfoList;
      }

      List<PlacementHub> nonExistentHubs = new ArrayList<>();
      // A hub whose ID is absent from the returned map is treated the same as one with an empty
      // type: it counts as non-existent.
      Map<String, String> dataStoreTypeMap = _vcQuery.getDatastoreTypes(getAllHubIdsFromPlacementHubs(hubs));
      for (PlacementHub hub : hubs) {
         String type = dataStoreTypeMap.get(hub.getHubId());
         if (type == null || type.length() == 0) {
            _logger.error("There is no hub corresponding to ID: {}", hub);
            nonExistentHubs.add(hub);
         } else {
            hubInfoList.add(new PlacementHubInfo(hub, type));
         }
      }

      if (!nonExistentHubs.isEmpty()) {
         NonExistentHubs fault = new NonExistentHubs();
         fault.setHubs(nonExistentHubs.toArray(new PlacementHub[nonExistentHubs.size()]));
         fault.setMessage("Non existent hubs given.");
         throw fault;
      }

      return hubInfoList;
   }

   /**
    * Returns hub IDs in input order, keeping duplicates; a null array gives an empty array.
    */
   private String[] getAllHubIdsFromPlacementHubs(PlacementHub[] hubs) {
      List<String> result = new ArrayList<>();
      if (hubs == null) {
         return result.toArray(new String[] {});
      }

      for (PlacementHub hub : hubs) {
         result.add(hub.getHubId());
      }

      return result.toArray(new String[hubs.length]);
   }

   /**
    * Verify that none of the hubs are legacy hubs.
    *
    * @param hubInfoList
    * @throws LegacyHubsNotSupported
    */
   private void validateNonLegacy(List<PlacementHubInfo> hubInfoList) throws PBMFault {
      // Collects all legacy hubs so that one LegacyHubsNotSupported fault reports every one of
      // them.
      List<PlacementHub> legacyHubs = new ArrayList<>();
      for (PlacementHubInfo hubInfo : hubInfoList) {
         // With PMem disabled, a PMem hub is only logged; it is neither accepted nor added to the
         // legacy list here.
         if (!Features.isEnabled("PMem") && DatastoreType.PMEM.is(hubInfo.getHubType())) {
            _logger.error("A PMem hub with id:{} encountered; but PMem is disabled so skipped",
                  hubInfo.getHub().getHubId());
         } else if (!PBMUtils.isObjectBasedContainer(hubInfo.getHubType())
               && !DatastoreType.PMEM.is(hubInfo.getHubType())) {
            // Reached for any type that is neither object-based nor PMem; for example, with PMem
            // enabled, a PMem hub and an object-based hub both pass, and any other type is
            // collected.
            _logger.error("The hub ID:{} is not among VSAN/VVOL/PMEM types",
                  hubInfo.getHub().getHubId());
            legacyHubs.add(hubInfo.getHub());
         }
      }
      if (!legacyHubs.isEmpty()) {
         LegacyHubsNotSupported fault = new LegacyHubsNotSupported();
         fault.setHubs(legacyHubs.toArray(new PlacementHub[legacyHubs.size()]));
         fault.setMessage("Legacy hubs given.");
         throw fault;
      }
   }

   /**
    * Verify that all the hubs of this type belong to a given
    * DatastoreType
    *
    * @param dsType datastore type
    * @param hubInfoList list of hubinfos objects that contains the hub and its datastore type
    * @throws InvalidArgument, PBMFault
    */
   private void validateDefaultTypeForAllDatastores(DatastoreType dsType,
         List<PlacementHubInfo> hubInfoList)
         throws InvalidArgument, PBMFault {
      // Fails on the first mismatch; for example, a VVOL default profile type with one PMem hub in
      // the list throws InvalidArgument naming that hub.
      for (PlacementHubInfo hubInfo : hubInfoList) {
         if (!dsType.is(hubInfo.getHubType())) {
            String errMsg = String.format("Cannot set %s default profile for a %s datastore Id:%s",
                  dsType.name(), hubInfo.getHubType(), hubInfo.getHub().getHubId());
            InvalidArgument fault = new InvalidArgument();
            fault.setMessage(errMsg);
            _logger.error(errMsg);
            throw fault;
         }
      }
   }

   @Override
   public void validateDefaultPolicyForHubs(CapabilityBasedProfile profile, PlacementHub[] hubs)
         throws InvalidArgument,
            PBMFault {
      // Every registered provider must accept the profile for these hubs. Providers are called one
      // after another, and the first failure ends validation.
      List<ProfileProviderInfo> providers = _profProviderReg.fetchProviderInfo();
      String profileId = profile.getProfileId().getUniqueId();
      String errMsg = String.format("Failed to validate using profile ID: %s as default profile "
            + "for hubs: %s.", profileId, Arrays.toString(hubs));
      // One fault is built up front and reused for every generic failure below, so they all carry
      // the same message naming the profile and hubs.
      PBMFault fault = new PBMFault();
      fault.setMessage(errMsg);
      for (ProfileProviderInfo provider : providers) {
         ManagedObjectReference providerRef = provider.getProvider();
         ProfileProvider providerObj = null;
         try {
            // The provider location is parsed as a URI; a malformed location or a failed retrieval
            // ends validation with the generic fault.
            providerObj = PBMUtils.retrieveManagedObject(new URI(provider.getLocation()),
                  ProfileProvider.class, providerRef);
         } catch (Exception e) {
            _logger.error(errMsg, e);
            throw fault;
         }

         Future<Void> f = new ClientFutureImpl<Void>();
         // The call reports through the future; f.get() blocks until this provider finishes before
         // the next provider is contacted.
         providerObj.validateDefaultPolicyForHubs(profile, hubs, f);
         try {
            f.get();
         } catch (InterruptedException e) {
            _logger.error(errMsg, e);
            throw fault;
         } catch (ExecutionException e) {
            _logger.error(errMsg, e);
            Throwable t = e.getCause();
            // An InvalidArgument or PBMFault raised by the provider is rethrown as is, so the
            // caller sees its specific message; any other cause becomes the generic fault.
            if (t instanceof InvalidArgument) {
               throw (InvalidArgument) t;
            } else if (t instanceof PBMFault) {
               throw (PBMFault) t;
            }
            throw fault;
         }
      }
   }

   /**
    * Maps the lowercased system-created profile type names of the VVOL and PMem built-ins to their
    * datastore types. The lookup key in assignDefaultRequirementProfile is lowercased too, so
    * matching ignores case. Any other type goes to provider validation.
    */
   @SuppressWarnings("serial")
   private static final Map<String, DatastoreType> defaultProfileDSTypeMap =

   ImmutableMap.of(

   DefaultProfileEnums.VVOL.systemCreatedProfileTypeName().toLowerCase(),
   DatastoreType.VVOL,

   DefaultProfileEnums.PMEM.systemCreatedProfileTypeName().toLowerCase(),
   DatastoreType.PMEM
         );

   @Override
   public void assignDefaultRequirementProfile(CapabilityBasedProfile profile, PlacementHub[] hubs)
         throws InvalidArgument,
            LegacyHubsNotSupported,
            NonExistentHubs,
            PBMFault {
      // Steps run in a fixed order: hub type, existence, non-legacy, PMem feature gate, then type
      // or provider validation, and only then the write. A failure at any step leaves the store
      // untouched.
      validateHubsAreDatastores(hubs);
      List<PlacementHubInfo> hubInfoList = validateExistenceAndGetDatastoreType(hubs);
      validateNonLegacy(hubInfoList);
      // A profile with no system-created type yields null here; null is not a key of the immutable
      // map, so such a profile goes to provider validation.
      String defaultProfileType = StringUtils.lowerCase(profile.getSystemCreatedProfileType());

      // The PMem gate runs after the hub checks, so a non-existent or legacy hub is reported
      // before a disabled feature is.
      if (!Features.isEnabled("PMem")
            && DefaultProfileEnums.PMEM.systemCreatedProfileTypeName()
                  .equalsIgnoreCase(defaultProfileType)) {
         throw ExceptionUtil
               .createInvalidArgumentException(PMEM_FEATURE_IS_NOT_SUPPORTED,
                     "defaultProfileType");
      }

      // The built-in VVOL and PMem types are checked only against the hubs' datastore types;
      // providers are consulted only for other profiles.
      if (defaultProfileDSTypeMap.keySet().contains(defaultProfileType)) {
         validateDefaultTypeForAllDatastores(defaultProfileDSTypeMap.get(defaultProfileType), hubInfoList);
      } else {
         validateDefaultPolicyForHubs(profile, hubs);
      }

      // everything looks fine, insert each of the passed in DRP to hub
      // mappings in the persistent store.
      String profileId = profile.getProfileId().getUniqueId();
      // One record per input hub, duplicates included, written in a single insert call.
      List<DefaultProfileForHub> defaultProfileForHubList = new ArrayList<>();
      for (PlacementHub hub : hubs) {
         defaultProfileForHubList.add(new DefaultProfileForHub(hub, profile.getProfileId()));
      }
      try {
         _logger.debug("Inserting profile ID: {} to hub mappings.", profileId);
         _persistenceManager.insert(defaultProfileForHubList);
         _logger.debug("Successfully inserted profile ID: {} to hub mappings.", profileId);
      } catch (Exception e) {
         _logger.error("Unable to insert default profile to hub mappings for profile ID: {}",
               profileId, e);
         PBMFault fault = new PBMFault();
         String errMsg = String.format("Unable to set profile ID: %s as the "
               + "default profile for hubs.", profileId);
         fault.setMessage(errMsg);
         throw fault;
      }
   }

   /**
    * Get the default profile assigned to the hub.
    *
    * @param hub the PlacementHub to get the default profile for.
    * @return profile ID.
    */
   private ProfileId getDefaultProfile(PlacementHub hub) {
      // A stored record wins. Without one, a system default is picked by the hub's datastore type
      // and then stored.
      VersionedObject<DefaultProfileForHub> entry =
            _persistenceManager.getDefaultProfileForHub(hub);
      ProfileId defaultProfileId = null;
      if (entry != null) {
         defaultProfileId = entry.getValue().getProfileId();
      } else {
         String type = _vcQuery.getDatastoreType(hub.getHubId());
         String id = null;
         // System default profile IDs by datastore type.
         if (DatastoreType.VSAN.getValue().equals(type)) {
            id = "aa6d5a82-1c88-45da-85d3-3d74b91a5bad";
         } else if (Features.isEnabled("PMem") && DatastoreType.PMEM.is(type)) {
            id = DefaultProfileEnums.PMEM.profileId().getUniqueId();
         } else {
            id = "f4e5bade-15a2-4805-bf8e-52318c4ce443";
         }
         defaultProfileId = new ProfileId(id);

         // No entry exists in the persistent store, so the default profile
         // to hub mapping was never set for this hub. Use the system default
         // profile ID and record it.
         _logger.debug("Did not find DRP entry for hub ID: {}. Will use the system default ID: {}."
               + " And make an entry in the persistent store.", hub.getHubId(), id);
         DefaultProfileForHub defaultProfileForHub = new DefaultProfileForHub(hub, defaultProfileId);
         // Storing the default means later calls return the stored record and getAssignedHubs
         // lists this hub under it, so a query can write to the store.
         _persistenceManager.insert(Collections.singletonList(defaultProfileForHub));
         _logger.debug("Successfully added {} to persistent store.", defaultProfileForHub);
      }
      return defaultProfileId;
   }

   @Override
   public Map<String, List<PlacementHub>>
         queryDefaultRequirementProfiles(PlacementHub[] hubs)
               throws InvalidArgument,
                  LegacyHubsNotSupported,
                  NonExistentHubs,
                  PBMFault {
      // Unlike assign, no non-legacy check runs here; a hub of another type gets a null profile ID
      // instead of a fault.
      validateHubsAreDatastores(hubs);

      List<PlacementHubInfo> hubInfoList = validateExistenceAndGetDatastoreType(hubs);

      // Indexed in parallel with hubs, which holds because hubInfoList has one entry per hub in
      // the same order; entries for hubs that are neither object-based nor PMem stay null.
      ProfileId drpIds[] = new ProfileId[hubs.length];
      try {
         for (int i = 0; i < hubInfoList.size(); i++) {
            // With PMem disabled, a PMem hub goes to throwInvalidIfDisabled; any exception raised
            // inside this try is wrapped as a PBMFault by the catch below.
            if (!Features.isEnabled("PMem") && DatastoreType.PMEM.is(hubInfoList.get(i).getHubType())) {
               Features.throwInvalidIfDisabled("PMem",
                     "A PMem hub with id:%s encountered but PMem is disabled.",
                     new Object[] { hubInfoList.get(i).getHub().getHubId() });
            }
            if (PBMUtils.isObjectBasedContainer(hubInfoList.get(i).getHubType())
                  || DatastoreType.PMEM.is(hubInfoList.get(i).getHubType())) {
               drpIds[i] = getDefaultProfile(hubInfoList.get(i).getHub());
            }
         }
         Map<String, List<PlacementHub>> drpToHubsMap =
               new HashMap<String, List<PlacementHub>>();
         // Groups hubs by profile ID, with null as its own key, which HashMap allows. Each
         // distinct ID scans all hubs once, so IDs [A, null, A] give {A: [hub0, hub2], null:
         // [hub1]}.
         for (ProfileId drpId : drpIds) {
            String profileId = (drpId == null) ? null : drpId.getUniqueId();
            if (!drpToHubsMap.containsKey(profileId)) {
               List<PlacementHub> associatedHubs = new ArrayList<PlacementHub>();
               for (int i = 0; i < hubs.length; i++) {
                  String id = (drpIds[i] == null) ? null : drpIds[i].getUniqueId();
                  if (profileId == null) {
                     if (id == null) {
                        associatedHubs.add(hubs[i]);
                     }
                  } else {
                     if (profileId.equals(id)) {
                        associatedHubs.add(hubs[i]);
                     }
                  }
               }
               drpToHubsMap.put(profileId, associatedHubs);
            }
         }
         return drpToHubsMap;
      } catch (Exception e) {
         PBMFault fault = new PBMFault();
         String errMsg = "Failed to fetch details for input hubs.";
         fault.setMessage(StringUtils.join(new String[] { errMsg, e.getMessage() }));
         _logger.error(errMsg, e);
         throw fault;
      }
   }

   /**
    * Uses VcQuery whatever the RISE setting is. A null or empty type means the hub is gone, and a
    * failed lookup becomes a ProfileStorageFault.
    */
   private boolean hubExists(VersionedObject<DefaultProfileForHub> entry)
         throws ProfileStorageFault {
      PlacementHub hub = entry.getValue().getHub();
      String type = null;
      try {
         type = _vcQuery.getDatastoreType(hub.getHubId());
      } catch (Exception e) {
         ProfileStorageFault fault = new ProfileStorageFault();
         String errMsg = "Failed to validate existence of hub: " + hub;
         fault.setMessage(errMsg);
         _logger.error(errMsg, e);
         throw fault;
      }
      if (type == null || type.length() <= 0) {
         _logger.debug("Hub does not exist in the inventory: {}", hub);
         return false;
      }
      return true;
   }

   @Override
   public PlacementHub[] getAssignedHubs(ProfileId profileId)
         throws ProfileStorageFault {
      try {
         // Records for hubs no longer in the inventory are skipped here but not deleted;
         // deleteStaleEntries removes them.
         List<VersionedObject<DefaultProfileForHub>> entries =
                  _persistenceManager.getAssigned(profileId);
         List<PlacementHub> existingHubs = new ArrayList<PlacementHub>();
         for (VersionedObject<DefaultProfileForHub> entry : entries) {
            if (hubExists(entry)) {
               existingHubs.add(entry.getValue().getHub());
            }
         }
         return existingHubs.toArray(new PlacementHub[existingHubs.size()]);
      } catch (Exception e) {
         String errMsg = String.format("Unable to get hubs assigned with default "
               + "profile ID: %s", profileId.getUniqueId());
         _logger.error(errMsg, e);
         ProfileStorageFault fault = new ProfileStorageFault();
         fault.setMessage(errMsg);
         throw fault;
      }
   }

   @Override
   public void deleteStaleEntries() throws ProfileStorageFault {
      try {
         List<VersionedObject<DefaultProfileForHub>> entries =
                  _persistenceManager.getAssigned(null);
         List<VersionedObject<? extends Serializable>> staleEntries =
               new ArrayList<VersionedObject<? extends Serializable>>();
         for (VersionedObject<DefaultProfileForHub> entry : entries) {
            if (!hubExists(entry)) {
               staleEntries.add(entry);
            }
         }
         // Stale records are removed in one batch delete, and only when at least one was found.
         if (staleEntries.size() > 0) {
            _logger.debug("Deleting stale entries: {}", staleEntries);
            _persistenceManager.delete(staleEntries);
         } else {
            _logger.debug("There are no stale entries");
         }
      } catch (Exception e) {
         String errMsg = "Unable to delete stale entries";
         _logger.error(errMsg, e);
         ProfileStorageFault fault = new ProfileStorageFault();
         fault.setMessage(errMsg);
         throw fault;
      }
   }

   @Override
   public Profile[] searchApplicableDefaultProfile(Profile[] profiles, PlacementHub[] hubs)
         throws InvalidArgument,
            NonExistentHubs,
            LegacyHubsNotSupported,
            PBMFault,
            Exception {
      // Same validation as assign, minus the PMem gate. Each provider receives the resolved hub
      // infos, and results are appended in provider order without removing duplicates. Failures
      // are not wrapped and reach the caller as thrown.
      validateHubsAreDatastores(hubs);

      List<PlacementHubInfo> hubInfoList = validateExistenceAndGetDatastoreType(hubs);
      validateNonLegacy(hubInfoList);
      List<ProfileProviderInfo> providers = _profProviderReg.fetchProviderInfo();
      List<Profile> applicableProfiles = new ArrayList<>();
      for (ProfileProviderInfo provider : providers) {
         ManagedObjectReference providerRef = provider.getProvider();
         ProfileProvider providerObj = null;
         providerObj = PBMUtils.retrieveManagedObject(new URI(provider.getLocation()),
               ProfileProvider.class, providerRef);

         Future<Profile[]> f = new ClientFutureImpl<>();
         providerObj.searchApplicableDefaultProfile(profiles,
               hubInfoList.toArray(new PlacementHubInfo[hubInfoList.size()]), f);
         // Blocks on each provider in turn; a null result adds nothing.
         Profile[] res = f.get();
         if (res != null) {
            applicableProfiles.addAll(Arrays.asList(res));
         }
      }
      return applicableProfiles.toArray(new Profile[applicableProfiles.size()]);
   }
}

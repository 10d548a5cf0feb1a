package com.vmware.sps.pbm.impl;

import com.vmware.sps.pbm.ProfileStore;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * In-memory profile store keyed by profile unique id. A profile shared by several providers stays
 * until the last of them is removed, which is tracked by the provider-to-profile maps and the
 * reverse profile-to-provider map.
 */
public class ProfileCache implements ProfileStore {

   private static Log _logger = LogFactory.getLog(ProfileCache.class);
   private Map<String, CapabilityBasedProfile> _profileMap   = new HashMap<String, CapabilityBasedProfile>();
   private Map<String, DefaultCapabilityBasedProfile> _defaultProfileMap = new HashMap<String, DefaultCapabilityBasedProfile>();
   /**
    * Ids added through addLegacyProfilesForProvider; cleared for an id only when its profile is
    * removed from _profileMap.
    */
   private Set<String> _legacyProfileSet = new HashSet<String>();

   // Map of Profile ID to set of Provider Ids using that profile.
   private Map<String, Set<String>> _profileIdToProviders = new HashMap<String, Set<String>>();

   // Map of Provider Id to set of profile ID that come from that provider.
   private Map<String, Set<String>> _providerProfileIdMap = new HashMap<String, Set<String>>();

   // Map of Provider Id to set of default profile ID that come from that provider.
   private Map<String, Set<String>> _providerDefaultProfileIdMap = new HashMap<String, Set<String>>();

   /**
    * Merges into any ids already recorded for this provider, so calling add twice for one provider
    * accumulates rather than replaces.
    */
   private void recordProfileIdsInMapOfProviders(String providerId, Set<String> profiles) {
      Set<String> currentIds = null;
      if (!_providerProfileIdMap.containsKey(providerId)) {
         currentIds = new HashSet<String>();
         _providerProfileIdMap.put(providerId, currentIds);
      } else {
         currentIds = _providerProfileIdMap.get(providerId);
      }
      currentIds.addAll(profiles);
   }

   private void recordProfileIdsInMapOfDefaultProviders(String providerId, Set<String> profiles) {
      Set<String> currentIds = null;
      if (!_providerDefaultProfileIdMap.containsKey(providerId)) {
         currentIds = new HashSet<String>();
         _providerDefaultProfileIdMap.put(providerId, currentIds);
      } else {
         currentIds = _providerDefaultProfileIdMap.get(providerId);
      }
      currentIds.addAll(profiles);
   }

   /**
    * Adds the provider to the profile's reverse entry, creating the set on first use; a duplicate
    * provider id is absorbed by the set.
    */
   private void recoredProviderIdsInReverseMap(String profileId, String providerId) {
      Set<String> providers = null;
      if (!_profileIdToProviders.containsKey(profileId)) {
         providers = new HashSet<String>();
         _profileIdToProviders.put(profileId, providers);
      } else {
         providers = _profileIdToProviders.get(profileId);
      }
      providers.add(providerId);
   }

   /**
    * A later profile with the same unique id overwrites the earlier one in _profileMap even when
    * it comes from another provider, while both providers stay in the reverse map.
    */
   private Set<String> addProfiles(String providerId, Set<CapabilityBasedProfile> capabilityProfiles) {
      Set<String> profileIds = new HashSet<String>();
      for (CapabilityBasedProfile profile : capabilityProfiles) {
         String profileId = profile.getProfileId().getUniqueId();
         _profileMap.put(profileId, profile);
         profileIds.add(profileId);
         recoredProviderIdsInReverseMap(profileId, providerId);
      }
      return profileIds;
   }

   private Set<String> addLegacyProfiles(String providerId, Set<CapabilityBasedProfile> capabilityProfiles) {
      Set<String> profileIds = addProfiles(providerId, capabilityProfiles);
      for (String profileId : profileIds) {
         _legacyProfileSet.add(profileId);
      }
      return profileIds;
   }

   private Set<String> addDefaultProfiles(String providerId, Set<DefaultCapabilityBasedProfile> profileSet) {
      Set<String> profileIds = new HashSet<String>();
      for (DefaultCapabilityBasedProfile profile : profileSet) {
         String profileId = profile.getProfileId().getUniqueId();
         _defaultProfileMap.put(profileId, profile);
         profileIds.add(profileId);
         recoredProviderIdsInReverseMap(profileId, providerId);
      }
      return profileIds;
   }

   /**
    * Remove the given Provider Id from all profiles in the given list, and clean up
    * if a profile is no longer provided by any providers.
    *
    * @param providerId The ID of the provider to remove.
    * @param profileIds The list of profile IDs that the given provider is currently providing.
    */
   private void removeProviderFromProfileIdMap(String providerId, Set<String> profileIds) {
      // Profile ids with no reverse entry are skipped, so ids already cleaned up or never recorded
      // are harmless.
      for (String profileId : profileIds) {
         Set<String> providers = _profileIdToProviders.get(profileId);
         if (providers != null) {
            providers.remove(providerId);

            if (providers.isEmpty()) {
               // If no more providers are left for this profile, clean up.
               _profileIdToProviders.remove(profileId);
            }
         }
      }
   }

   /**
    * It is only safe to remove a profile if no more providers are found for this profile.
    *
    * @param profileId The id of the profile to check.
    * @param providerId The id of the provider being removed.
    * @return true if it is safe to remove the profile, false otherwise
    */
   private boolean isSafeToRemove(String profileId, String providerId) {
      // True only when the given provider is the sole remaining provider, or when the set is
      // empty; a missing entry means the profile is not removed.
      Set<String> providers = _profileIdToProviders.get(profileId);
      if (providers != null){
         if (providers.isEmpty()){
            _logger.error("Unexpected empty set of providers for profile id " + profileId);
            return true;
         } else if (providers.size() == 1 && providers.contains(providerId)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Profiles are stored before their ids are recorded for the provider, so the provider map never
    * names an id absent from _profileMap.
    */
   public synchronized void addLegacyProfilesForProvider(String providerId, Set<CapabilityBasedProfile> profiles) {
      Set<String> profileIds = addLegacyProfiles(providerId, profiles);

      recordProfileIdsInMapOfProviders(providerId, profileIds);
   }

   public synchronized void addNonLegacyProfilesForProvider(String providerId,
                                                            Set<CapabilityBasedProfile> profiles,
                                                            Set<DefaultCapabilityBasedProfile> defaultProfiles) {
      // Capability and default profile ids are kept in separate per-provider maps, which lets
      // removal clear _profileMap and _defaultProfileMap independently.
      recordProfileIdsInMapOfProviders(providerId, addProfiles(providerId, profiles));
      recordProfileIdsInMapOfDefaultProviders(providerId, addDefaultProfiles(providerId, defaultProfiles));
   }

   public synchronized void removeProviderAndProfiles(String providerId) {
      Set<String> profileIds = _providerProfileIdMap.get(providerId);
      if (profileIds == null || profileIds.size() == 0) {
         _logger.error("There are no profiles for provider " + providerId);
         // Empty set allows for the loop below to be a no-op.
         profileIds = Collections.emptySet();
      }

      // In case a profile is provided by multiple providers, we need to check and only delete it if no one else exists.
      for (String profileId : profileIds) {
         // Must run before removeProviderFromProfileIdMap below: that call drops this provider
         // from the reverse map, after which this check would return false for every shared-free
         // profile.
         if (isSafeToRemove(profileId, providerId)) {
            // No more providers left for this profile, so it is safe to delete.
            _profileMap.remove(profileId);
            if (_logger.isDebugEnabled()) {
               _logger.debug("Removed profile with id " + profileId);
            }
            _legacyProfileSet.remove(profileId);
         }
      }
      // Removed only after the loop, since profileIds is the live set held in this map.
      _providerProfileIdMap.remove(providerId);

      Set<String> defaultProfileIds = _providerDefaultProfileIdMap.get(providerId);
      if (defaultProfileIds == null || defaultProfileIds.size() == 0) {
         _logger.error("There are no default profiles for provider " + providerId);
         // Empty set allows for the loop below to be a no-op.
         defaultProfileIds = Collections.emptySet();
      }

      // In case a profile is provided by multiple providers, we need to check and only delete it if no one else exists.
      for (String profileId : defaultProfileIds) {
         if (isSafeToRemove(profileId, providerId)) {
            // No more providers left for this profile, so it is safe to delete.
            _defaultProfileMap.remove(profileId);
            if (_logger.isDebugEnabled()) {
               _logger.debug("Removed default profile with id " + profileId);
            }
         }
      }
      _providerDefaultProfileIdMap.remove(providerId);

      // Make sure to delete this provider from all profiles it provides.
      Set<String> idsToCleanup = new HashSet<String>();
      idsToCleanup.addAll(profileIds);
      // A profile id present in both sets is cleaned once, as both go into one set.
      idsToCleanup.addAll(defaultProfileIds);
      removeProviderFromProfileIdMap(providerId, idsToCleanup);
   }

   /**
    * Synchronized like the other readers, and reads the HashMap directly.
    */
   public synchronized CapabilityBasedProfile getCapabilityProfile(String profileId) {
      return _profileMap.get(profileId);
   }

   public synchronized Set<CapabilityBasedProfile> getCapabilityProfilesByProvider(String providerId) {
      Set<CapabilityBasedProfile> profiles = new HashSet<CapabilityBasedProfile>();
      Set<String> profileIds = _providerProfileIdMap.get(providerId);
      // Missing and empty provider entries both yield an empty set, never null.
      if (profileIds == null || profileIds.size() == 0) {
         if (_logger.isDebugEnabled()) {
            // Logged at error level but only when debug logging is enabled.
            _logger.error("There are no profiles for provider " + providerId);
         }
         return profiles;
      }

      for (String profileId : profileIds) {
         // Adds only capability profiles; default profiles of this provider are not included.
         profiles.add(_profileMap.get(profileId));
      }
      return profiles;
   }

   public synchronized List<Profile> getProfilesByIds(ProfileId[] profileIds) {
      List<Profile> profiles = new ArrayList<Profile>();
      for (ProfileId profileId : profileIds) {
         Profile profile;
         // Capability profiles take precedence; the default map is checked only when no capability
         // profile has this id.
         profile = getCapabilityProfile(profileId.getUniqueId());
         if (profile != null) {
            profiles.add(profile);
         } else {
            profile = _defaultProfileMap.get(profileId.getUniqueId());
            if (profile == null) {
               _logger.warn("Default Profile Id " + profileId + " does not exist.");
               // One unknown id fails the whole call with no partial list returned.
               throw new InvalidArgument(profileId.getUniqueId());
            }
            profiles.add(profile);
         }
         if (_logger.isDebugEnabled()) {
            _logger.debug(PBMUtil.serializeObject(profile));
         }
      }
      return profiles;
   }

   public synchronized Set<String> getAllProfileIds() {
      Set<String> profileIds = new HashSet<String>();
      profileIds.addAll(_profileMap.keySet());
      profileIds.addAll(_defaultProfileMap.keySet());
      return profileIds;
   }

   public synchronized Set<DefaultCapabilityBasedProfile> getDefaultProfiles() {
      return new HashSet<DefaultCapabilityBasedProfile>(_defaultProfileMap.values());
   }

   /**
    * A profile passed here must be non-null or getUniqueId throws.
    */
   public synchronized boolean isLegacy(ProfileId profileId){
      return _legacyProfileSet.contains(profileId.getUniqueId());
   }
}

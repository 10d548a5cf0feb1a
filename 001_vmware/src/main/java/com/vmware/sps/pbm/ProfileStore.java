package com.vmware.sps.pbm;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.util.List;
import java.util.Set;

/**
 * This store manages all legacy and non-legacy profiles and providers
 * for the profile factory.
 *
 */
public interface ProfileStore {

   /**
    * Add capability profiles with corresponding provider id into the
    * legacy store. These profiles is set of SMS profile(s) registered
    * in the legacy SMS stack without any provider information.
    * 
    * @param providerId
    * @param legacyProfiles
    */
   public void addLegacyProfilesForProvider(String providerId, Set<CapabilityBasedProfile> legacyProfiles);
   
   /**
    * Add non-legacy capability profiles with corresponding provider id into
    * the store. If the same profile is already added for provider, it is
    * ignored. For each profile, if corresponding default profile is passed
    * it will be added into default profile list explicitly.
    * 
    * @param providerId
    * @param profiles
    * @param defaultProfiles
    */
   public void addNonLegacyProfilesForProvider(String providerId, Set<CapabilityBasedProfile> profiles,
         Set<DefaultCapabilityBasedProfile> defaultProfiles);
   
   /**
    * Remove provider and all the associated profiles from the store.
    * 
    * @param providerId
    */
   public void removeProviderAndProfiles(String providerId);
   
   /**
    * Returns corresponding capability profiles for the same passed in the id
    * 
    * @param profileId
    * @return
    */
   public CapabilityBasedProfile getCapabilityProfile(String profileId);
   
   /**
    * Return capability profiles added into the store which belong the passed
    * in provider id.
    * 
    * @param providerId
    * @return
    */
   public Set<CapabilityBasedProfile> getCapabilityProfilesByProvider(String providerId);
   
   /**
    * Returns the list of corresponding profiles for the ids passed in
    * 
    * @param profileIds
    * @return
    */
   public List<Profile> getProfilesByIds(ProfileId[] profileIds);
   
   /**
    * Returns all the profile ids registered in the store. This include all legacy
    * and non-legacy profile
    * 
    * @return
    */
   public Set<String> getAllProfileIds();
   
   /**
    * Returns the default profiles in the store
    * 
    * @return
    */
   public Set<DefaultCapabilityBasedProfile> getDefaultProfiles();
   
   /**
    * Returns if given id corresponds to legacy profile in the store.
    * 
    * @param profileId
    * @return
    */
   public boolean isLegacy(ProfileId profileId);
}

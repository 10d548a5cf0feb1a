/*
 * Reads capability-based storage profiles from a PersistenceManager key-value store and answers
 * ProfileStore queries over them. Each stored entry is a VersionedObject wrapping a
 * CapabilityProfile whose info says whether it is a default profile. Lookups by id pick out the
 * non-default entry, while getDefaultProfiles collects the default ones. getAllProfileIds uses
 * isIoFilterResourceProfile to skip resource-category profiles whose first capability lies in an
 * IO filter namespace. The provider-scoped add, remove and list methods throw
 * NotImplementedException, so the store serves reads only.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.pbm.util.PBMUtils;
import com.vmware.sps.pbm.ProfileStore;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.CapabilityProfile;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.DefaultCapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KvProfileStore implements ProfileStore {
   private static final Logger logger = LoggerFactory
   .getLogger(KvProfileStore.class);
   /**
    * Source of all profile data; it is set once in the constructor and read by every query method.
    */
   private PersistenceManager persistenceManager;

   public KvProfileStore(PersistenceManager persistenceManager) {
      this.persistenceManager = persistenceManager;
   }

   @Override
   public void addLegacyProfilesForProvider(String providerUuid,
                                            Set<CapabilityBasedProfile> profiles) {
      // Each provider-mutating or provider-listing method here throws NotImplementedException on
      // any call, so callers cannot reach provider-scoped data through this store.
      throw new NotImplementedException("addLegacyProfilesForProvider " +
                                        "should not be invoked!");
   }

   @Override
   public void addNonLegacyProfilesForProvider(String providerUuid,
                                               Set<CapabilityBasedProfile> profiles,
                                               Set<DefaultCapabilityBasedProfile> defaultProfiles) {
      throw new NotImplementedException("addNonLegacyProfilesForProvider " +
      "should not be invoked!");
   }

   @Override
   public void removeProviderAndProfiles(String providerUuid) {
      throw new NotImplementedException("removeProviderAndProfiles " +
      "should not be invoked!");
   }

   @Override
   public CapabilityBasedProfile getCapabilityProfile(String profileId) {
      List<VersionedObject<CapabilityProfile>> capProfileVoList =
            persistenceManager.getCapabilityProfiles(profileId);
      // A missing or empty result yields null rather than an exception, unlike getProfilesByIds.
      if (capProfileVoList == null || capProfileVoList.size() == 0){
         return null;
      }

      // One id can map to several stored entries, and the first entry not flagged default wins.
      // For example, entries [default, custom] return the custom profile. If every entry is a
      // default, the method returns null.
      for (VersionedObject<CapabilityProfile> capProfile : capProfileVoList) {
         if (!capProfile.getValue().getCapabilityProfileInfo()
               .isDefaultCapabilityProfile()) {
            return capProfile.getValue().getCapabilityBasedProfile();
         }
      }

      return null;
   }

   @Override
   public Set<CapabilityBasedProfile> getCapabilityProfilesByProvider(String providerUuid) {
      throw new NotImplementedException("getCapabilityProfilesByProvider should not be invoked!");
   }

   @Override
   public List<Profile> getProfilesByIds(ProfileId[] profileIds) {
      List<Profile> profiles = new ArrayList<Profile>();
      // Iterates in the given order, so the result list lines up with profileIds.
      for (ProfileId profileId : profileIds) {

         List<VersionedObject<CapabilityProfile>> capProfileVoList =
               persistenceManager.getCapabilityProfiles(profileId.getUniqueId());
         if (capProfileVoList == null || capProfileVoList.size() == 0) {
            logger.trace("Profile {} does not exist!!!", profileId.getUniqueId());
            // A single unknown id aborts the whole call with InvalidArgument carrying that id, and
            // no partial list is returned.
            throw new InvalidArgument(profileId.getUniqueId());
         }

         // Unlike getCapabilityProfile, this takes the first stored entry whether or not it is
         // flagged default.
         Profile profile = capProfileVoList.get(0).getValue().getCapabilityBasedProfile();

         if(profile == null) {
            logger.debug("Profile {} does not exist!!!",
                  profileId.getUniqueId());
            throw new InvalidArgument(profileId.getUniqueId());

         }
         profiles.add(profile);
         // Guards the call so the cost of PBMUtil.serializeObject is paid only when debug logging
         // is on.
         if (logger.isDebugEnabled()) {
            logger.debug(PBMUtil.serializeObject(profile));
         }
      }
      return profiles;
   }

   /**
    * Returns true only for a RESOURCE-category profile whose constraints are sub-profile based and
    * whose inspected capability has an IO filter namespace according to PBMUtils. Any other
    * constraint type yields false.
    */
   private boolean isIoFilterResourceProfile(CapabilityBasedProfile cbp) {
      // Compares against the enum's string form because the profile holds its category as a
      // String.
      if (!CapabilityBasedProfile.ProfileCategoryEnum.RESOURCE.toString().equals(cbp.getProfileCategory())) {
         return false;
      }

      CapabilityConstraints constraints = cbp.getConstraints();
      if (constraints instanceof SubProfileCapabilityConstraints) {
         SubProfileCapabilityConstraints spCapConstraints = (SubProfileCapabilityConstraints)constraints;
         // Only the first capability of the first SubProfile is inspected.
         SubProfileCapabilityConstraints.SubProfile sp = spCapConstraints.getSubProfiles()[0];
         CapabilityInstance ci = sp.getCapability()[0];
         String namespace = ci.getId().getNamespace();
         if (PBMUtils.isIOFilterNamespace(namespace)) {
            return true;
         }
      }

      return false;
   }

   @Override
   public Set<String> getAllProfileIds() {
      // A set, so an id stored under several entries, such as a default and a non-default one, is
      // reported once.
      Set<String> profileIds = new HashSet<String>();
      List<VersionedObject<CapabilityProfile>> capProfileVoList =
            persistenceManager.getAllCapabilityProfiles();
      for (VersionedObject<CapabilityProfile> capProfileVo : capProfileVoList) {
         CapabilityBasedProfile cbp = capProfileVo.getValue().getCapabilityBasedProfile();
         // IO filter resource profiles are left out of this id list, but getCapabilityProfile
         // still returns them by id.
         if (isIoFilterResourceProfile(cbp)) {
            continue;
         }

         profileIds.add(capProfileVo.getValue().getCapabilityProfileInfo()
               .getCapabilityProfileId());
      }

      return profileIds;
   }

   @Override
   public Set<DefaultCapabilityBasedProfile> getDefaultProfiles() {
      Set<DefaultCapabilityBasedProfile> defaultCapProfileSet = new HashSet<DefaultCapabilityBasedProfile>();
      List<VersionedObject<CapabilityProfile>> capProfileVoList =
            persistenceManager.getAllCapabilityProfiles();
      for (VersionedObject<CapabilityProfile> capProfileVo : capProfileVoList) {
         CapabilityProfile capabilityProfile = capProfileVo.getValue();
         if (capabilityProfile.getCapabilityProfileInfo()
               .isDefaultCapabilityProfile()) {
            // Entries flagged default must hold a DefaultCapabilityBasedProfile for this cast to
            // succeed.
            DefaultCapabilityBasedProfile defaultCapabilityBasedProfile =
                  (DefaultCapabilityBasedProfile) capabilityProfile
                  .getCapabilityBasedProfile();
            defaultCapProfileSet.add(defaultCapabilityBasedProfile);
         }
      }

      return defaultCapProfileSet;
   }

   @Override
   public boolean isLegacy(ProfileId profileId) {
      List<VersionedObject<CapabilityProfile>> capProfileVoList =
            persistenceManager.getCapabilityProfiles(profileId.getUniqueId());
      CapabilityBasedProfile profile = null;
      // Same selection as getCapabilityProfile: the first entry not flagged default supplies the
      // profile.
      for (VersionedObject<CapabilityProfile> capProfileVo : capProfileVoList) {
         CapabilityProfile capProfile = capProfileVo.getValue();

         if (!capProfile.getCapabilityProfileInfo()
               .isDefaultCapabilityProfile()) {
            profile = capProfile.getCapabilityBasedProfile();
            break;
         }
      }
      // With no non-default entry for the id, the profile is reported as not legacy.
      if (profile == null) {
         return false;
      }

      // The cast requires the non-default profile's constraints to be
      // SubProfileCapabilityConstraints.
      SubProfileCapabilityConstraints constraints =
            (SubProfileCapabilityConstraints)profile.getConstraints();
      // Traverse SubProfiles to find SystemLabel capability.
      for (SubProfileCapabilityConstraints.SubProfile subProfile : constraints.getSubProfiles()) {
         for (CapabilityInstance capInstance : subProfile.getCapability()) {
            // Matches on the capability id alone, not its namespace, and one hit in any
            // sub-profile returns true.
            if ("SystemLabel".equals(
                     capInstance.getId().getId())) {
               return true;
            }
         }
      }

      return false;
   }
}

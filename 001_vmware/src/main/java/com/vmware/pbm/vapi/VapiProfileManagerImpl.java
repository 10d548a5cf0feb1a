/*
 * Translates between vAPI profile objects and the PBM ProfileManager binding, using the shared
 * Dozer mapper in both directions. queryProfile maps the resource type, calls the manager's
 * asynchronous query, waits on its future and returns the unique id strings.
 * queryRequirementProfiles fixes the query to the STORAGE type and the "REQUIREMENT" category.
 * queryContentForAllRequirementProfiles passes those ids to retrieveContent, which fetches full
 * profiles and adds sub-profiles, generation id and system-created type for capability-based ones.
 * A failure or an empty reply becomes null at each step, and a null stops the chain.
 */
package com.vmware.pbm.vapi;

import com.github.dozermapper.core.Mapper;
import com.vmware.api.pbm.profile.ResourceType;
import com.vmware.api.pbm.profile.ResourceTypeEnum;
import com.vmware.api.pbm.profile.StorageProfile;
import com.vmware.api.pbm.profile.SubProfile;
import com.vmware.pbm.vapi.dozer.DozerBeanMapperSingleton;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

/**
 * Facade to {@link ProfileManager}. Works with vAPI objects.
 */
public class VapiProfileManagerImpl {

   private static final Logger log =
         SPSLoggerFactory.getLogger(VapiProfileManagerImpl.class);

   /**
    * PBM profile manager. Its methods deliver results through a Future argument that is read with
    * get() right after each call.
    */
   private final ProfileManager _profileManager;

   public VapiProfileManagerImpl(ProfileManager _profileManager) {
      this._profileManager = _profileManager;
   }

   /**
    * Returns the unique ids of matching profiles. Returns null, not an empty list, when the call
    * throws or finds nothing; both cases are logged.
    */
   public List<String> queryProfile(ResourceType resourceType, String profileCategory) {
      List<String> resultProfileIds = null;

      // Prepare future for profileIds
      Future<ProfileId[]> profileIdsFuture = new BlockingFuture<>();
      Mapper dozerMapper = DozerBeanMapperSingleton.getInstance();
      /* Convert ResourceType object from vAPI domain to PBM domain for calling ProfileManager */
      com.vmware.vim.binding.pbm.profile.ResourceType _resourceType =
            dozerMapper.map(resourceType,
                  com.vmware.vim.binding.pbm.profile.ResourceType.class);
      // The manager fills the future; get() below waits for the result.
      _profileManager.queryProfile(_resourceType, profileCategory,
            profileIdsFuture);

      ProfileId[] retrievedProfileIds = null;

      // Extract future for profileIds
      try {
         // Any exception is logged and swallowed, which leaves retrievedProfileIds null, so the
         // method returns null.
         retrievedProfileIds = profileIdsFuture.get();
      } catch (RuntimeException | InterruptedException | ExecutionException e) {
         log.error(
               "[queryProfile] Exception occurred while querying profile ids", e);
      }

      if (retrievedProfileIds == null || retrievedProfileIds.length == 0) {
         log.warn(
               "[queryProfile] No valid profiles found for given resourceType: {} and profileCategory: {}",
               resourceType.getResourceType(), profileCategory);
      } else {
         resultProfileIds = new ArrayList<>();
         for (ProfileId profileId : Arrays.asList(retrievedProfileIds)) {
            /* Convert profile ids from PBM domain to vAPI domain */
            com.vmware.api.pbm.profile.ProfileId _profileId =
                  dozerMapper.map(profileId,
                        com.vmware.api.pbm.profile.ProfileId.class);
            resultProfileIds.add(_profileId.getUniqueId());
         }
      }
      return resultProfileIds;
   }

   public List<String> queryRequirementProfiles() {
      List<String> resultProfileIds = null;
      ResourceType resType = new ResourceType();
      resType.setResourceType(ResourceTypeEnum.STORAGE.toString());
      String profileCategory = "REQUIREMENT";
      // The result is passed through unchanged, so null still means that no requirement profiles
      // were found or the query failed.
      resultProfileIds =
            queryProfile(resType, profileCategory);
      return resultProfileIds;
   }

   /**
    * <p>
    * Get full content for profiles
    * </p>
    *
    * @param profileIds List of profile ids for which to fetch the content
    * @return List of StorageProfile
    */
   private List<StorageProfile> retrieveContent(List<String> profileIds) {
      List<StorageProfile> targetProfiles = null;

      // Prepare future for profiles
      Future<Profile[]> profilesFuture = new BlockingFuture<>();
      List<ProfileId> _profileIds = new ArrayList<>();
      // PBM ids are built directly from the strings without the mapper; duplicate ids are passed
      // along as they are.
      for (String profileId : profileIds) {
         ProfileId _profileId = new ProfileId(profileId);
         _profileIds.add(_profileId);
      }

      _profileManager.retrieveContent(_profileIds
            .stream().toArray(ProfileId[]::new), profilesFuture);

      Profile[] retrievedProfiles = null;

      // Extract future for profiles
      try {
         retrievedProfiles = profilesFuture.get();
      } catch (RuntimeException | InterruptedException | ExecutionException e) {
         log.error(
               "[retrieveContent] Exception occured while retrieving content for profileIds: {}",
               profileIds, e);
      }

      // As in queryProfile, a failed call and an empty reply both return null.
      if (retrievedProfiles == null || retrievedProfiles.length == 0) {
         log.warn(
               "[retrieveContent] Profile content not retrieved for profileIds: {}", profileIds);
      } else {
         targetProfiles = new ArrayList<>();
         Mapper dozerMapper = DozerBeanMapperSingleton.getInstance();
         for (Profile profile : Arrays.asList(retrievedProfiles)) {
            // Dozer copies the general fields. The capability-based fields below are set
            // explicitly from the concrete subtype.
            StorageProfile targetProfile =
                  dozerMapper.map(profile, StorageProfile.class);

            if (profile instanceof CapabilityBasedProfile) {
               CapabilityConstraints constraints =
                     ((CapabilityBasedProfile)profile).getConstraints();
               if (constraints instanceof SubProfileCapabilityConstraints) {
                  SubProfileCapabilityConstraints.SubProfile[] subProfiles =
                        ((SubProfileCapabilityConstraints)constraints).getSubProfiles();
                  List<SubProfile> _subProfiles = new ArrayList<>();
                  // A null or empty sub-profile array leaves subProfiles as the mapper set it.
                  if (subProfiles != null && subProfiles.length != 0) {
                     for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles) {
                        SubProfile _subProfile =
                              dozerMapper.map(subProfile, SubProfile.class);
                        _subProfiles.add(_subProfile);
                     }

                     targetProfile.setSubProfiles(_subProfiles);
                  }
               }

               // Set for every capability-based profile, whatever kind of constraints it carries.
               targetProfile.setGenerationId(((CapabilityBasedProfile)profile)
                     .getGenerationId());
               targetProfile
                     .setSystemCreatedProfileType(((CapabilityBasedProfile)profile)
                           .getSystemCreatedProfileType());
            }

            targetProfiles.add(targetProfile);
         }
      }

      return targetProfiles;
   }

   public List<StorageProfile> queryContentForAllRequirementProfiles() {
      List<StorageProfile> resultProfileContents = null;
      List<String> profileIds = queryRequirementProfiles();
      // A null id list skips the content call. queryProfile never returns an empty list, so
      // retrieveContent always receives at least one id.
      if (profileIds != null) {
         resultProfileContents = retrieveContent(profileIds);
      }
      return resultProfileContents;
   }
}

package com.vmware.pbm.hostsync.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.vmware.pbm.constants.DefaultProfileEnums;
import com.vmware.pbm.hostsync.DatastoreInfoCache;
import com.vmware.pbm.hostsync.PolicyInfoCache;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.Properties;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vsan.binding.impl.vim.host.HostSpbmPolicyBlobInfoImpl;
import com.vmware.vim.vsan.binding.impl.vim.host.HostSpbmPolicyInfoImpl;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmPolicyBlobInfo;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmPolicyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.dozer.Mapper;
import org.slf4j.Logger;

/**
 * Implementation of PolicyInfoCache interface
 *
 */
public class PolicyInfoCacheImpl implements PolicyInfoCache {

   // Dozer mapper to convert CapabilityBasedProfile to Profile object
   private Mapper dozerMapper = DozerBeanMapperSingleton.getInstance();

   // Cache of computed policy info of all profiles with profileId as key
   private LoadingCache<String, HostSpbmPolicyInfo> policyInfoCache;

   // PolicyInfoCacheLoader will auto populate missing entries in cache
   private PolicyInfoCacheLoader policyInfoCacheLoader;
   // Hash of all policy info content.
   private volatile String policyInfoHashMd5;
   private volatile String policyInfoHashCrc32;
   private volatile boolean isInitialized = false;
   // Default periodic host sync interval.
   private static final int PERIODIC_SYNC_INTERVAL = Properties.getInstance()
         .getIntProperty("pbm.periodicSyncInterval", 900);

   private static final String ALL_NAMESPACE = "All";

   private static final Logger log = SPSLoggerFactory
         .getLogger(PolicyInfoCacheLoader.class);

   public PolicyInfoCacheImpl(ProfileManager profileManager,
         ProfileProcessor profileProcessor,
         DatastoreInfoCache datastoreInfoCache) {
      // policy hash stays empty until it is computed
      policyInfoHashCrc32 = "";
      policyInfoHashMd5 = "";
      policyInfoCacheLoader = new PolicyInfoCacheLoader(profileManager,
            profileProcessor, datastoreInfoCache);
      // setup the cache to filter out Policy Info entries which are not
      // accessed even after 3 time Periodic sync interval. So, if we have
      // two profiles assigned to two separate hosts (one policy each), then
      // after 3 periodic sync intervals, either of those 2 profiles may be
      // removed from the cache even though it exists in VC.
      policyInfoCache = CacheBuilder.newBuilder()
            .expireAfterAccess(3 * PERIODIC_SYNC_INTERVAL, TimeUnit.SECONDS)
            .build(policyInfoCacheLoader);
   }

   /**
    * set the dozer mapper object
    */
   protected void setDozerMapperForUnitTest(Mapper dozerMapper) {
      this.dozerMapper = dozerMapper;
   }

   /**
    * if cache is not initialized, initialize it
    */
   private void checkIfCacheIsInitialised() throws Exception {
      // There is no lock here, so two first callers can both compute the hash. That is harmless
      // because computePolicyInfoHash is synchronized and always produces the same result from the
      // same profiles.
      if (!isInitialized) {
         /**
          * Computes the hash of the entire cache containing all the policies
          */
         computePolicyInfoHash();
         isInitialized = true;
      }
   }

   @Override
   /**
    * add / override a policy id entry in the cache
    */
   public void put(String profileId) throws Exception {
      // Load the profile content directly and store it, so that an entry that is already
      // present is replaced with the current content before the hash is recomputed.
      policyInfoCache.put(profileId, policyInfoCacheLoader.load(profileId));
      try {
         /**
          * Re-compute the hash synchronously after adding/overriding policy
          * entry in cache.
          */
         computePolicyInfoHash();
      } catch (Exception e) {
         log.error("Error while re-computing policyInfo hash!", e);
      }
   }

   @Override
   /**
    * get HostSpbmPolicyinfo object of particular profileId
    */
   public HostSpbmPolicyInfo get(String profileId) throws Exception {
      return policyInfoCache.get(profileId);
   }

   @Override
   /**
    * public method to return the policy info hash
    */
   public String getSpbmComputedPolicyInfoHash(boolean is70u1Host) throws Exception {
      checkIfCacheIsInitialised();
      // Hosts that report is70u1Host receive the MD5 digest, all others receive the CRC32 digest.
      return is70u1Host ? policyInfoHashMd5 : policyInfoHashCrc32;
   }

   @Override
   /**
    * invalidate the cache for given profile ids
    */
   public void invalidate(List<String> profileIds) {
      // After invalidation the next get reloads each profile. The hash recompute below does that
      // immediately for every profile still listed by the profile manager.
      for (String profileId : profileIds) {
         policyInfoCache.invalidate(profileId);
      }
      try {
         /**
          * Re-compute the hash synchronously after invalidating a policy
          * entry in cache.
          */
         computePolicyInfoHash();
      } catch (Exception e) {
         log.error("Error while re-computing policyInfo hash!", e);
      }
   }

   /**
    * get a list of all the profileIds
    *
    * @return
    */
   private List<String> getAllRequirementProfileIds() {
      Future<ProfileId[]> profileFuture = new ClientFutureImpl<>();
      List<ProfileId> profileIds = null;
      log.info("Retrieving all storage requirement profile ids...");
      policyInfoCacheLoader.profileManager.queryProfile(
            new ResourceType(ResourceTypeEnum.STORAGE.name()),
            Profile.ProfileCategory.REQUIREMENT.name(), profileFuture);
      // A failed query returns an empty list, and the caller then resets both hashes to empty.
      try {
         profileIds = Arrays.asList(profileFuture.get());
      } catch (InterruptedException | ExecutionException e) {
         log.error("Exception while fetching profiles", e);
         return Collections.emptyList();
      }
      // Collectors.toList gives a mutable list, which the caller needs because it sorts it in
      // place.
      return profileIds.stream().map(x -> x.getUniqueId())
            .collect(Collectors.toList());
   }

   /**
    * get hash of entire cache content
    */
   private synchronized void computePolicyInfoHash() throws Exception {
      List<String> profileIds = getAllRequirementProfileIds();
      if (CollectionUtils.isEmpty(profileIds)) {
         policyInfoHashCrc32 = "";
         policyInfoHashMd5 = "";
         return;
      }
      /**
       * sort the profileIds to make sure in case of same profiles, the hash is
       * also same
       */
      profileIds.sort((x, y) -> {
         return x.compareTo(y);
      });
      StringBuilder completePolicyInfoHashMd5 = new StringBuilder();
      StringBuilder completePolicyInfoHashCrc32 = new StringBuilder();
      for (String profileId : profileIds) {
         // This goes through the cache, so it may trigger a load. A load failure propagates and
         // leaves the previous hashes in place.
         HostSpbmPolicyInfo policyInfo = get(profileId);
         StringBuilder policyInfoString = new StringBuilder();
         policyInfoString.append(policyInfo.getName());
         policyInfoString.append(policyInfo.getProfileId());
         policyInfoString.append(policyInfo.getDescription());
         policyInfoString.append(policyInfo.getGenerationId());
         List<HostSpbmPolicyBlobInfo> policyBlobInfoList = Arrays
               .asList(policyInfo.getPolicyBlobInfo());
         // This sorts the array returned by getPolicyBlobInfo through its list view.
         policyBlobInfoList.sort(Comparator.comparing(
               HostSpbmPolicyBlobInfo::getNamespace, Comparator.naturalOrder()));
         for (HostSpbmPolicyBlobInfo policyBlobInfo : policyBlobInfoList) {
            policyInfoString.append(policyBlobInfo.getNamespace());
            policyInfoString.append(policyBlobInfo.getPolicyBlob());
         }
         String individualPolicyInfoHashMd5 = PBMUtils
               .md5Hash(policyInfoString.toString());
         String individualPolicyInfoHashCrc32 = PBMUtils
               .crc32Hash(policyInfoString.toString());
         completePolicyInfoHashMd5.append(individualPolicyInfoHashMd5);
         completePolicyInfoHashCrc32.append(individualPolicyInfoHashCrc32);
      }
      policyInfoHashMd5 = PBMUtils.md5Hash(completePolicyInfoHashMd5.toString());
      policyInfoHashCrc32 = PBMUtils.crc32Hash(completePolicyInfoHashCrc32.toString());
      log.info(
            "SPBM computed policy MD5 hash = {} and CRC32 Hash is = {}",
            this.policyInfoHashMd5, this.policyInfoHashCrc32);
   }

   /**
    * Policy Info Cache Loader Class to extend the CacheLoader of Google
    */
   class PolicyInfoCacheLoader extends CacheLoader<String, HostSpbmPolicyInfo> {

      private ProfileManager profileManager;
      private ProfileProcessor profileProcessor;
      private DatastoreInfoCache datastoreInfoCache;

      public PolicyInfoCacheLoader(ProfileManager profileManager,
            ProfileProcessor profileProcessor,
            DatastoreInfoCache datastoreInfoCache) {
         this.profileManager = profileManager;
         this.profileProcessor = profileProcessor;
         this.datastoreInfoCache = datastoreInfoCache;
      }

      /**
       * construct the HostSpbmPolicyInfo object
       *
       * @param name
       * @param profileId
       * @param description
       * @param generationId
       * @param namespaceToPolicyBlob
       *           -- map of namespace and policy blob
       * @return
       */
      private HostSpbmPolicyInfo constructHostSpbmPolicyInfoObject(String name,
            String profileId, String description, long generationId,
            Map<String, String> namespaceToPolicyBlob) {
         HostSpbmPolicyInfo hostSpbmPolicyInfo = new HostSpbmPolicyInfoImpl();
         hostSpbmPolicyInfo.setName(name);
         hostSpbmPolicyInfo.setProfileId(profileId);
         hostSpbmPolicyInfo.setDescription(description);
         hostSpbmPolicyInfo.setGenerationId(generationId);
         List<HostSpbmPolicyBlobInfo> policyBlobInfoArray = new ArrayList<HostSpbmPolicyBlobInfo>();
         for (Map.Entry<String, String> e : namespaceToPolicyBlob.entrySet()) {
            HostSpbmPolicyBlobInfo policyBlobInfo = new HostSpbmPolicyBlobInfoImpl();
            policyBlobInfo.setNamespace(e.getKey());
            policyBlobInfo.setPolicyBlob(e.getValue());
            policyBlobInfoArray.add(policyBlobInfo);
         }
         hostSpbmPolicyInfo.setPolicyBlobInfo(policyBlobInfoArray
               .toArray(new HostSpbmPolicyBlobInfo[policyBlobInfoArray.size()]));
         log.debug("Computed hostSpbmPolicyInfo for profile ID: {} ", profileId);
         return hostSpbmPolicyInfo;
      }

      /**
       * Builds the host policy info for one requirement profile. It throws InvalidArgument if the
       * profile is missing, is not capability based, or is not in the REQUIREMENT category.
       */
      @Override
      /**
       * method to fetch content of the given profile ID
       * @param profileId
       * @return
       * @throws Exception
       */
      public HostSpbmPolicyInfo load(String profileId) throws Exception {

         Future<com.vmware.vim.binding.pbm.profile.Profile[]> future = new ClientFutureImpl<>();
         profileManager
               .retrieveContent(new ProfileId[] { new ProfileId(profileId) }, future);
         com.vmware.vim.binding.pbm.profile.Profile[] profiles;
         try {
            profiles = future.get();
         } catch (InterruptedException | ExecutionException e) {
            log.warn("Error fetching profile contents for id {}", profileId, e);
            throw ExceptionUtil.unwrapExecutionException(e);
         }
         if (profiles == null || profiles.length == 0) {
            String errMsg = "Profile does not exist.";
            throwInvalidArgument(profileId, errMsg);
         }
         com.vmware.vim.binding.pbm.profile.Profile profile = profiles[0];
         if (!(profile instanceof CapabilityBasedProfile)) {
            String errMsg = "Profile is not a CapabilityBasedProfile.";
            throwInvalidArgument(profileId, errMsg);
         }

         CapabilityBasedProfile capProfile = (CapabilityBasedProfile) profile;
         if (!capProfile.getProfileCategory().equals(
               com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT
                     .toString())) {
            String errMsg = "Profile is not a 'requirement profile'";
            throwInvalidArgument(profileId, errMsg);
         }
         // Get all unique namespaces from DS list
         Map<String, String> namespaceToPolicyBlob = new HashMap<>();
         Set<String> uniqueNamespaces = datastoreInfoCache
               .getAllUniqueNamespaces();
         /*
          * For the VVOL No Requirements profile, the null namespace is sent
          * as All with an empty policy blob.
          */
         if (DefaultProfileEnums.VVOL.profileId().getUniqueId()
               .equals(profileId)) {
            String applicableSubProfilePolicyBlob = profileProcessor
                  .getStorageService().fetchContent(capProfile, null);
            log.trace("Extracted empty policy blob {} from VVOL No "
                  + "Requirements Profile {}", applicableSubProfilePolicyBlob,
                  profileId);
            for (String namespace : uniqueNamespaces) {
               if (namespace == null) {
                  namespaceToPolicyBlob.put(ALL_NAMESPACE, "");
               } else {
                  namespaceToPolicyBlob.put(namespace,
                        applicableSubProfilePolicyBlob);
               }
            }
         } else {
            /**
             * Convert binding class to domain class
             */
            Profile domainProfile = dozerMapper.map(capProfile, Profile.class);
            for (String namespace : uniqueNamespaces) {
               String applicableSubProfilePolicyBlob = domainProfile
                     .getSubProfilePolicyBlobAsAString(profileProcessor,
                           namespace);
               if (namespace == null) {
                  /*
                   * For All (not name spaced policies), set the namespace to
                   * All and if applicableSubProfilePolicyBlob is null, change
                   * it to empty string.
                   */
                  namespace = ALL_NAMESPACE;
                  // A null blob is only replaced for the "All" namespace. Named namespaces keep a
                  // null blob when the profile has none for them.
                  if (applicableSubProfilePolicyBlob == null) {
                     applicableSubProfilePolicyBlob = "";
                  }
               }
               namespaceToPolicyBlob.put(namespace,
                     applicableSubProfilePolicyBlob);
               log.trace("Extracted {} applicable policy blob {}"
                     + " from profile {}", namespace,
                     applicableSubProfilePolicyBlob, profileId);
            }
         }
         HostSpbmPolicyInfo hostSpbmPolicyInfo = constructHostSpbmPolicyInfoObject(
               capProfile.getName(), capProfile.getProfileId().getUniqueId(),
               capProfile.getDescription(), capProfile.getGenerationId(),
               namespaceToPolicyBlob);

         return hostSpbmPolicyInfo;

      }

      private void throwInvalidArgument(String profileId, String errMsg) {
         InvalidArgument invalidArg = new com.vmware.vim.binding.vmodl.fault.InvalidArgument(
               profileId);
         invalidArg.setMessage(errMsg);
         throw invalidArg;
      }
   }
}

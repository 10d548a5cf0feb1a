/*
 * Caches, per profile id, the IO filter entries extracted from a requirement profile, loading on a
 * miss by fetching the profile from ProfileManager. The Guava LoadingCache is built with no size
 * or expiry limits, so entries stay until invalidate or invalidateAll is called. The loader reads
 * the ProfileManager from a static field that the constructor sets, so constructing another
 * instance replaces the manager every loader uses.
 */
package com.vmware.pbm.profile.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.vmware.pbm.profile.ProfileToIOFilterInfoCache;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.IofilterInfo;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class implements a cache of the ProfileId -> IOFilterInfo mapping.
 */
public class ProfileToIOFilterInfoCacheImpl implements ProfileToIOFilterInfoCache {

   private LoadingCache<String, List<IofilterInfo>> cache;
   
   public ProfileToIOFilterInfoCacheImpl(ProfileManager profileManager) {
      ProfileToIOFilterCacheLoader.profileManager = profileManager;
      // The static manager is assigned before the cache is built, so the first load already sees
      // it.
      this.cache = CacheBuilder.newBuilder().build(new ProfileToIOFilterCacheLoader());
   }
   
   /**
    * Returns the IOFilterInfos that Profile with the specified Id is mapped to.
    * If the profile has no entry in the cache it makes a call to fetch the
    * capabilities from the Profile and then compute the IOFilterinfos
    * that this entry appears in.
    */
   @Override
   public List<IofilterInfo> get(String profileId) throws Exception {
      try {
         // Guava wraps loader failures, checked ones in ExecutionException and unchecked ones such
         // as InvalidArgument in UncheckedExecutionException; the cause is rethrown so callers see
         // the loader's own exception. Failed loads are not cached, so the next get retries.
         return cache.get(profileId);
      } catch (ExecutionException | UncheckedExecutionException ex) {
         throw (Exception) ex.getCause();
      }
   }
   
   @Override
   public void invalidate(String profileId) {
      cache.invalidate(profileId);
   }
   
   @Override
   public void invalidateAll() {
      cache.invalidateAll();
   }

   static class ProfileToIOFilterCacheLoader extends CacheLoader<String, List<IofilterInfo>> {

      private static ProfileManager profileManager;
      private static final Logger log = 
         LoggerFactory.getLogger(ProfileToIOFilterCacheLoader.class);
      
      @Override
      public List<IofilterInfo> load(String profileId) throws Exception
      {
         Future<Profile[]> f = new ClientFutureImpl<Profile[]>();
         // Exactly one profile id is requested, so at most the first returned profile is used.
         profileManager.retrieveContent(new ProfileId[]{new ProfileId(profileId)}, f);
         Profile[] profiles;      
         
         try {
           profiles = f.get();
         } catch (InterruptedException | ExecutionException e) {
           log.warn("Error fetching profile contents for id " + profileId + 
                    " error: " + e);
           // The execution exception is unwrapped so the underlying fault, not the wrapper,
           // reaches the cache.
           throw ExceptionUtil.unwrapExecutionException(e);
         }
         
         // Each check below throws through throwInvalidArgument, so later steps run only for an
         // existing capability-based requirement profile.
         if (profiles == null || profiles.length == 0) {
           String errMsg = "Profile does not exist.";
           throwInvalidArgument(profileId, errMsg);
         }

         Profile profile = profiles[0];
         if (!(profile instanceof CapabilityBasedProfile)) {
           String errMsg = "Profile is not a CapabilityBasedProfile.";
           throwInvalidArgument(profileId, errMsg);
         }

         CapabilityBasedProfile capProfile = (CapabilityBasedProfile) profile;
         
         // Only requirement profiles are accepted here.
         if (!capProfile.getProfileCategory()
             .equals(CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.toString()))  {
           String errMsg = "Profile is not a 'requirement profile'";
           throwInvalidArgument(profileId, errMsg);
         }

         IofilterInfo[] iofInfos = PBMUtils.extractIOFilterCapabilities(capProfile);
         log.debug("Computed {} IOFilterInfos for profile ID: {}", iofInfos.length, profileId);

         // The list is a fixed-size view backed by the extracted array, so callers cannot add or
         // remove entries.
         return Arrays.asList(iofInfos);
      }
      
      /**
       * Always throws; InvalidArgument is unchecked here, since this method declares no
       * exceptions, and it names profileId as the bad argument.
       */
      private void throwInvalidArgument(String profileId, String errMsg) {
         InvalidArgument invalidArg = new InvalidArgument("profileId");
         invalidArg.setMessage(errMsg);
         throw invalidArg;
      }

   }
}

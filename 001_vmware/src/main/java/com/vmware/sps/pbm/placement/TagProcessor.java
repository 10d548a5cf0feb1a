/*
 * Matches tag-namespace capability instances against the tags attached to each hub and shrinks the
 * context's constraints to what is left. process hands all sub-profiles to
 * processCapabilityConstraints, which runs processSubProfile on each. processSubProfile evaluates
 * every tag capability through processTag, merges the per-tag hub sets with
 * PBMUtil.combineSelection, and strips the tag capabilities from the sub-profile in place.
 * Sub-profiles with capabilities still left are kept for further processing, and those fully
 * covered by tags contribute their hubs as matches; those whose tags match nothing are dropped.
 * Tags for all hubs are fetched from TagService lazily, once per process call, and shared through
 * a TagInfoMapHolder.
 */
package com.vmware.sps.pbm.placement;

import com.vmware.sps.pbm.TagInformation;
import com.vmware.sps.pbm.TagService;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tag placement processor.
 * 
 */
public class TagProcessor implements PlacementProcessor
{

   private static Log _logger = LogFactory.getLog(TagProcessor.class);
   /**
    * Stays null until setTagService is called; it is only dereferenced once a tag capability is
    * met, so it must be set before such a request is processed.
    */
   private TagService _tagService;

   /**
    * Compared by exact string equality with each capability id's namespace.
    */
   public static final String TAG_PROVIDER_NS = "http://www.vmware.com/storage/tag";

   /**
    * Sets a tag service 
    * 
    * @param tagService a tag service
    */
   public void setTagService(TagService tagService)
   {
      _tagService = tagService;
   }

   /**
    * Performs matchmaking based on tag constraints and replaces the
    * context's sub profiles with the ones still to be processed.
    * 
    * {@inheritDoc}
    */
   @Override
   public void process(MatchingContext context)
   {
      if (_logger.isDebugEnabled())
      {
         _logger.debug("TagProcessor processing matching request...");
      }

      CompatibilityResult[] hubsToSearch = context.getCompatibilityResults();
      SubProfileCapabilityConstraints constraints = context.getCapabilityConstraints();
      if (constraints == null)
      {
         _logger.warn("No constraints specified.");
         return;
      }

      SubProfileCapabilityConstraints.SubProfile[] subProfiles = constraints.getSubProfiles();
      if (subProfiles == null || subProfiles.length == 0)
      {
         _logger.warn("No subprofile to process.");
         return;
      }

      // This is the list of new sub profiles we will add to the context. We
      // have to filter instances as they are processed so we have to build up
      // the new list as we go.
      List<SubProfileCapabilityConstraints.SubProfile> subProfilesList = new ArrayList<SubProfileCapabilityConstraints.SubProfile>();
      // subProfilesList is an output parameter: it receives the sub-profiles that still have
      // non-tag capabilities.
      HashMap<String, PlacementHub> result = processCapabilityConstraints(
            constraints,
            hubsToSearch, subProfilesList);

      if (_logger.isDebugEnabled())
      {
         _logger.debug("TagProcessor matching found " + result.size() + " matching hubs");
      }

      // Hubs are added even when the result is empty, before the sub-profiles are replaced.
      context.addMatchingHubs(result);

      SubProfileCapabilityConstraints.SubProfile[] newSubProfile = subProfilesList.toArray(new SubProfileCapabilityConstraints.SubProfile[subProfilesList.size()]);
      // The array is empty when every sub-profile was either fully covered by tags or dropped.
      constraints.setSubProfiles(newSubProfile);
   }

   /**
    * Carries the lazily fetched tag map as a mutable field, so the first processTag call fills it
    * and later sub-profiles in the same request reuse it.
    */
   class TagInfoMapHolder
   {
      public Map<PlacementHub, TagInformation[]> tagInfoMap = null;
   }

   /** Matches all sub profiles against tags and returns the hubs of fully covered sub profiles. */
   private HashMap<String, PlacementHub> processCapabilityConstraints(
         CapabilityConstraints constraints,
         CompatibilityResult[] hubsToSearch,
         List<SubProfileCapabilityConstraints.SubProfile> subProfilesList)
   {
      if (_logger.isDebugEnabled())
      {
         _logger.debug("processCapabilityConstraints processing... ");
      }

      HashMap<String, PlacementHub> result = new HashMap<String, PlacementHub>();

      SubProfileCapabilityConstraints.SubProfile[] subProfiles = PBMUtil.extractSubProfiles(constraints);
      if (subProfiles == null || subProfiles.length == 0)
      {
         if (_logger.isDebugEnabled())
         {
            _logger.debug("subprofiles null or emptry");
         }

         return result;
      }

      // cache tags
      TagInfoMapHolder tagInfoMapHolder = new TagInfoMapHolder();

      for (SubProfileCapabilityConstraints.SubProfile subProfile : subProfiles)
      {
         // Filled by processSubProfile only when this sub-profile's capabilities are all tags that
         // matched.
         HashMap<String, PlacementHub> subProfileSel = new HashMap<String, PlacementHub>();

         SubProfileCapabilityConstraints.SubProfile processedSubProfile = null;
         processedSubProfile = processSubProfile(hubsToSearch, subProfile, subProfileSel, tagInfoMapHolder);

         if (processedSubProfile == null)
         {
            if (_logger.isDebugEnabled())
            {
               _logger.debug("processedSubProfile is null or emptry.Continuing to the next subprofile to match");
            }
         }
         else
         {
            // Example: capabilities [tagGold, otherB] leave [otherB], so the reduced sub-profile
            // is kept for later processing rather than producing matches here.
            if (processedSubProfile.getCapability().length > 0)
            {
               subProfilesList.add(processedSubProfile);
            }
            else
            {
               // This subprofile is completely covered by tag processor
               if (processedSubProfile instanceof SubProfileCapabilityConstraints.SubProfileWithCandidates)
               {
                  // A fully tag-covered sub-profile is not kept; its hubs are merged into the
                  // overall result instead.
                  result = PBMUtil.combineSelection(true, result, subProfileSel);
               }
               else
               {
                  // This happens for a sub-profile that arrived with no capabilities and no
                  // candidates; it comes back unchanged and is dropped.
                  if (_logger.isDebugEnabled())
                  {
                     _logger.debug("Remove unsatisfiable tag only subprofile: " + subProfile.getName());
                  }
               }
            }
         }
      }

      if (_logger.isDebugEnabled())
      {
         _logger.debug("processCapabilityConstraints found " + result.size() + " datastores");
      }

      return result;
   }

   /**
    * Processes a sub profile that may have some set of capability
    * constraints.
    */
   private SubProfileCapabilityConstraints.SubProfile processSubProfile(
         CompatibilityResult[] hubsToSearch,
         SubProfileCapabilityConstraints.SubProfile subProfile,
         HashMap<String, PlacementHub> result,
         TagInfoMapHolder tagInfoMapHolder)
   {
      // Checked only when Java assertions are enabled.
      assert (result != null);

      _logger.trace("Processing subprofiles: " + subProfile.getName());

      CapabilityInstance[] capInstances = subProfile.getCapability();
      if (capInstances == null || capInstances.length == 0)
      {
         _logger.warn("SubProfile " + subProfile.getName() + " has no capbility instance to process.");
         return subProfile;
      }

      // Stays null until the first tag instance is seen, which separates "no tags" from "tags
      // matched nothing".
      HashMap<String, PlacementHub> matchingHubs = null;
      List<CapabilityInstance> instances = new ArrayList<CapabilityInstance>();
      boolean hasTags = false;
      for (CapabilityInstance capInstance : capInstances)
      {
         if (capInstance.getId().getNamespace().equals(TAG_PROVIDER_NS))
         {
            hasTags = true;

            HashMap<String, PlacementHub> capSel = processTag(hubsToSearch, capInstance, subProfile.getName(), tagInfoMapHolder);
            // This instance is covered by tag processor
            matchingHubs = PBMUtil.combineSelection(false, matchingHubs, capSel);

            // Since all of our requirement must match, if we find
            // matchingHubs is 0, this means the subprofile should not match
            // any hubs and we can skip processing rest of the capability
            // instances.
            if (matchingHubs.size() == 0)
            {
               // Capabilities after the failing tag are not copied into instances, but that
               // sub-profile is then returned as null.
               break;
            }
         }
         else
         {
            instances.add(capInstance);
         }
      }

      // The caller's sub-profile is stripped of its tag capabilities in place on every path past
      // this point.
      subProfile.setCapability(instances.toArray(new CapabilityInstance[instances.size()]));

      if (null != matchingHubs && matchingHubs.size() > 0)
      {
         // Example: [tagGold] matching {ds1, ds2} adds ds1 and ds2 to result; [tagGold, otherB]
         // leaves result untouched but still returns candidates.
         if (instances.size() == 0)
         {
            // If all the capability instances have been processed then we
            // can assume these are definitive results and should be added to
            // the solution set which may come from other profiles.
            result.putAll(matchingHubs);
            if (_logger.isDebugEnabled())
            {
               _logger.debug("Adding " + matchingHubs.size() + " solutions");
            }
         }

         // Candidates are attached even when non-tag capabilities remain, so the sub-profile
         // carries the tag-matched hubs forward.
         SubProfileCapabilityConstraints.SubProfileWithCandidates processedSubProfile = PBMUtil.addCandidatesToSubProfile(
               matchingHubs, subProfile);

         if (_logger.isDebugEnabled())
         {
            _logger.debug("processSubProfile found " + matchingHubs.size()
                  + " datastores");
         }

         return processedSubProfile;
      }
      else if (hasTags)
      {
         if (_logger.isDebugEnabled())
         {
            _logger.debug("Skip subprofiles " + subProfile.getName() + " as tags do not match.");
         }

         // If there were tags and they didn't match then ignore this subprofile.
         return null;
      }

      // No tag instance was present, so the sub-profile keeps the same capabilities it arrived
      // with.
      return subProfile;
   }

   /** Process tag information. */
   private HashMap<String, PlacementHub> processTag(CompatibilityResult[] hubsToSearch, CapabilityInstance capInstance, String subProfileName,
         TagInfoMapHolder tagInfoMapHolder)
   {
      if (_logger.isDebugEnabled())
      {
         _logger.debug("Processing tag capability instance.");
      }

      if (null == tagInfoMapHolder.tagInfoMap)
      {
         // Fetched for every hub in the request, not just this sub-profile, so a single TagService
         // call serves all tag instances.
         tagInfoMapHolder.tagInfoMap = _tagService.getMapOfAssociatedTags(getHubsFromCompatibilityResult(hubsToSearch));
      }

      HashMap<String, PlacementHub> result = new HashMap<String, PlacementHub>();

      for (CompatibilityResult compatibilityResult : hubsToSearch)
      {
         PlacementHub hub = compatibilityResult.getHub();
         // A hub missing from the map yields a null tag array, which is passed to
         // PBMUtil.matchingTag as is.
         TagInformation[] tagInfoArray = tagInfoMapHolder.tagInfoMap.get(hub);
         if (PBMUtil.matchingTag(capInstance, tagInfoArray, compatibilityResult))
         {
            _logger.trace("Found matching hub in tag processing for subprofile " + subProfileName + " : " + hub);
            // Stores a new hub built from the type and id rather than the original object; hubs
            // sharing an id collapse to one entry.
            result.put(
                  hub.getHubId(),
                  new PlacementHub(hub.getHubType(), hub.getHubId()));
         }
      }

      if (_logger.isDebugEnabled())
      {
         _logger.debug("processTag found " + result.size() + " datastores");
      }

      return result;
   }

   private List<PlacementHub> getHubsFromCompatibilityResult(CompatibilityResult[] hubsToSearch)
   {
      assert (hubsToSearch != null);

      // Presized to the number of compatibility results, one hub per result in the same order.
      List<PlacementHub> hubs = new ArrayList<PlacementHub>(hubsToSearch.length);

      for (CompatibilityResult hub : hubsToSearch)
      {
         hubs.add(hub.getHub());
      }

      return hubs;
   }

}

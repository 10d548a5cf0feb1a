/*
 * Handles the IO filter part of placement matching: it matches the IO filter capabilities of the
 * request's first subprofile against datastore hubs, then rewrites the request's subprofiles so
 * later matching sees only what is left. process drives processCapabilityConstraints, which prunes
 * the candidate hubs and calls processSubProfile to test each IO filter capability against each
 * hub. It then either returns the matched hubs or attaches them as candidates to subprofiles that
 * still carry other capabilities. A datastore's resource profile comes from doIOFilterIntersection
 * over the profiles of the hosts that mount it. Those profiles are fetched along host name,
 * provider URL, provider uuid and profile, and are cached per call by host and by host set.
 * Feature flags pick between two sources for hint metadata, provider lookup and profiles, and
 * between two tests for IO filter capabilities, so the setters must run before process.
 */
package com.vmware.sps.pbm.placement;

import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.util.KillSwitch;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.InventoryService;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.pbm.PBMMetadataFactory;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.pbm.util.CompatibilityResultUtil;
import com.vmware.sps.pbm.util.MatchingUtil;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.CapabilityProfile;
import com.vmware.sps.persistence.model.VpIdToCapabilityProfileIdsStorageIdsMap;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.capability.CapabilityMetadata;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfileWithCandidates;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dozer.Mapper;

/**
 * The IOFilter Processor handle only IO filter related capability constraints
 *
 */
public class IOFilterProcessor implements PlacementProcessor {
   /**
    * Shared by all instances; trace and debug messages are built only after the level check, so
    * their string work is skipped otherwise.
    */
   private static Log _logger = LogFactory.getLog(IOFilterProcessor.class);

   /** Datastore hub type **/
   private static String DATASTORE_TYPE = Datastore.class.getSimpleName();
   /**
    * Used for provider uuid and capability profile lookups when the "RISE" feature is off.
    */
   private InventoryService _inventoryService;
   /**
    * Source of hint-capability metadata when "RISE" is off.
    */
   private PBMMetadataFactory _metadataFactory;
   /**
    * Source of hint-capability metadata when "RISE" is on; also passed to MatchingUtil for each
    * capability comparison.
    */
   private PolicyDataCache _policyDataCache;
   /**
    * Reads stored provider-to-profile maps and capability profiles when "RISE" is on.
    */
   private PersistenceManager _persistenceManager;
   /**
    * Only passed through to MatchingUtil.matchingCapability.
    */
   private PBMService _pbmService;
   /**
    * Provider uuid lookup when "RISE" is on; taken from the StorageService, so it stays null until
    * setStorageService runs.
    */
   private PolicyManager policyManager;
   /**
    * Decides internal IO filter namespaces and capabilities when the "dataService" feature is on.
    */
   private ProfileProcessor _profileProcessor;
   /**
    * Queries host mounts and host names; it is set only by setProfileProcessor.
    */
   private VcQuery vcQuery;

   /**
    * Static singleton mapper that converts between binding and domain subprofile and capability
    * objects in filterOutIofCapabilities.
    */
   private static Mapper dozerMapper = DozerBeanMapperSingleton.getInstance();

   public void setInventoryService(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   public void setPbmMetadataFactory(PBMMetadataFactory metadataFactory) {
      _metadataFactory = metadataFactory;
   }

   public void setPbmService(PBMService pbmService) {
      _pbmService = pbmService;
   }

   public void setPolicyDataCache(PolicyDataCache policyDataCache) {
      _policyDataCache = policyDataCache;
   }

   public void setPersistenceManager(PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
   }

   public void setProfileProcessor(ProfileProcessor profileProcessor) {
      _profileProcessor = profileProcessor;
      // vcQuery is taken from the profile processor here, so IO filter matching that runs before
      // this setter has no query object.
      vcQuery = profileProcessor.getVcQuery();
   }

   public void setStorageService(StorageService storageService) {
      // Only the policy manager is kept from the storage service.
      this.policyManager = storageService.getPolicyManager();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void process(MatchingContext context) {
      // With the kill switch off, the context and its constraints are left untouched.
      if(!KillSwitch.isIOFilterEnabled()) {
         return;
      }

      if (_logger.isTraceEnabled()) {
         _logger.trace("IOFilterProcessor processing matching request...");
      }

      SubProfileCapabilityConstraints constraints = context.getCapabilityConstraints();
      if (constraints == null) {
         _logger.warn("No constraints specified.");
         return;
      }

      //remove iofilter capablties from constraints as it is processed here
      List<SubProfileCapabilityConstraints.SubProfile> filteredSubProfiles = new ArrayList<SubProfileCapabilityConstraints.SubProfile>();
      // Fills filteredSubProfiles as a side effect with the subprofiles that later processors
      // should still see.
      HashMap<String, PlacementHub> matchingHubs = processCapabilityConstraints(context, constraints,filteredSubProfiles);

      if (_logger.isDebugEnabled()) {
         _logger.debug("IOFilterProcessor matching found "
               + matchingHubs.size() + " matching hubs");
      }
      // The hubs added here are those whose subprofile was settled by IO filter rules alone; hubs
      // for subprofiles that keep other capabilities travel as candidates inside the rewritten
      // subprofiles instead.
      context.addMatchingHubs(matchingHubs);

      SubProfile[] newSubProfile =filteredSubProfiles.toArray(new SubProfileCapabilityConstraints.SubProfile[filteredSubProfiles.size()]);
      // Replaces the subprofiles in place. When the IO filter rules matched no hub, or their
      // processing threw, filteredSubProfiles is empty and the constraints are left with no
      // subprofiles.
      constraints.setSubProfiles(newSubProfile);
      return;
   }

   /**
    * Returns the hubs for subprofiles made up only of IO filter capabilities and fills
    * filteredSubProfiles. Only the first subprofile's IO filter capabilities are matched against
    * hubs; the hubs found there are then applied to every subprofile.
    */
   private HashMap<String, PlacementHub> processCapabilityConstraints(MatchingContext context, CapabilityConstraints constraints, List<SubProfile> filteredSubProfiles) {
      if (_logger.isTraceEnabled()) {
         _logger.trace("processCapabilityConstraints processing... ");
      }

      HashMap<String, PlacementHub> result = new HashMap<String, PlacementHub>();
      SubProfileCapabilityConstraints.SubProfile[] subProfiles = PBMUtil
            .extractSubProfiles(constraints);

      // With no subprofiles, filteredSubProfiles stays empty and no hubs are returned.
      if (subProfiles == null || subProfiles.length == 0) {
         _logger.debug("No subProfiles in given constraints, so nothing to process.");
         return result;
      }

      // Go through candidate hubs that IOFilterProcessor should search through.
      // Earlier compliance and fill-in data implied all hubs for first subprofile
      // to be valid - resulting in all hubs to be returned for check rules for
      // all subprofiles - resulting in an XOR. The following deals with one
      // level of this XOR by pruning CompatibilityResult[] of hubs to search
      // for each subprofile.

      CompatibilityResult[] hubsToSearch = pruneCandidateHubs(context.getCompatibilityResults(), subProfiles);

      if (_logger.isTraceEnabled()) {
         _logger.trace("Pruned hubs to search: " + Arrays.toString(hubsToSearch));
      }

      // Filled by processSubProfile with the hubs selected for the first subprofile's IO filter
      // capabilities.
      HashMap<String, PlacementHub> matchingHubs = new HashMap<String, PlacementHub>();
      try {
         boolean hasIOFilters;
         try{
            // Only subProfiles[0] is searched, and it loses its IO filter capabilities inside this
            // call.
            hasIOFilters = processSubProfile(context, hubsToSearch, subProfiles[0], matchingHubs);
         } catch (Exception e) {
            //sps should not fail entire PBM request if iofilter profile is not available
            //in that case return compat results as INCOMPATIBLE and continue the request
            //result will not have any datastores as they all will be incompatbile with the given policy
            Throwable t = e;
            // Any exception is recorded as a compatibility fault on every compatibility result in
            // the context, not only the pruned ones. An empty result is then returned without
            // filling filteredSubProfiles.
            Exception[] exceptions = new Exception[1];
            exceptions[0] = (Exception) t;
            for (CompatibilityResult hubCompatResult : context.getCompatibilityResults()) {
               CompatibilityResultUtil.appendCompatibilityFaults(hubCompatResult,
                     ComplianceUtil.convertExceptionToCompatibilityCheckFault(exceptions, hubCompatResult.getHub()), true);
            }
            return result;
         }

         // No IO filter capability in the first subprofile: all subprofiles pass on to later
         // processors as they are.
         if(!hasIOFilters) {
            filteredSubProfiles.addAll(Arrays.asList(subProfiles));
         } else if(matchingHubs.size() == 0) {
            // IO filter rules are present but no hub met them, so nothing is added to result or to
            // filteredSubProfiles.
            if (_logger.isDebugEnabled()) {
               _logger.debug("Unsatisfiable iofilter rules in subProfile: "+ subProfiles[0].getName());
            }
         } else {
            for (SubProfile subProfile : subProfiles) {
               // A subprofile without its own candidates takes the IO filter matches as they are;
               // one with candidates combines its earlier candidate hubs with the matches.
               HashMap<String, PlacementHub> subProfileMatchingHubs = matchingHubs;
               if(subProfile instanceof SubProfileWithCandidates) {
                  PlacementHub[] oldCandidateHubs = ((SubProfileWithCandidates) subProfile).getCandidateHubs();
                  subProfileMatchingHubs = PBMUtil.combineSelection(false, matchingHubs, oldCandidateHubs);
               }
               // Removes IO filter capabilities from every subprofile, since processSubProfile
               // only took them out of the first one.
               filterOutIofCapabilities(subProfile);
               // A subprofile that still has other capabilities is handed on with the combined
               // hubs as its candidates. One that had only IO filter capabilities is already
               // decided, so its hubs are merged into the returned result. Example: if subprofile
               // 1 keeps another rule and subprofile 2 had only IO filter rules, subprofile 1 is
               // passed on with candidates and subprofile 2's hubs go into result.
               if(subProfile.getCapability().length > 0) {
                  subProfile = PBMUtil.addCandidatesToSubProfile(subProfileMatchingHubs, subProfile);
                  filteredSubProfiles.add(subProfile);
               } else {
                  result = PBMUtil.combineSelection(true, result, subProfileMatchingHubs);
               }
            }
         }
      } catch (Exception e) {
         // Failures after the first subprofile was matched are not turned into compatibility
         // faults; they are rethrown unchecked.
         _logger.error("Exception occurred while processing IO filter capabilities",e);
         throw new RuntimeException(e);
      }


      if (_logger.isTraceEnabled()) {
         _logger.trace("processCapabilityConstraints found " + result.size()
               + " datastores");
      }
      return result;
   }

   /**
    * Drops IO filter capabilities from the subprofile's capability array in place; a null
    * subprofile or a null array is left as is.
    */
   private void filterOutIofCapabilities(SubProfile subProfile) throws Exception {
      if (subProfile == null || subProfile.getCapability() == null) {
         return;
      }
      List<CapabilityInstance> filteredCapInstances =
            new ArrayList<CapabilityInstance>();
      // With "dataService" on, the subprofile is mapped to the domain model so the profile
      // processor can judge each capability. The kept ones are mapped back, which gives new
      // binding objects rather than the originals.
      if(Features.isEnabled("dataService")) {
         com.vmware.spbm.domain.policy.SubProfile subProfileDomain
               = dozerMapper.map(subProfile, com.vmware.spbm.domain.policy.SubProfile.class);
         for (com.vmware.spbm.domain.policy.CapabilityInstance capInstance : subProfileDomain.getChildren()) {
            if (capInstance.isInternalVaioCapability(_profileProcessor) == false) {
               filteredCapInstances.add(dozerMapper.map(capInstance, CapabilityInstance.class));
            }
         }
      } else {
         for (CapabilityInstance capInstance : subProfile.getCapability()) {
            // Otherwise only the capability's namespace is checked.
            if (!PBMUtils.isIOFilterNamespace(capInstance.getId().getNamespace())) {
               filteredCapInstances.add(capInstance);
            }
         }
      }
      subProfile.setCapability(filteredCapInstances.toArray(new CapabilityInstance[filteredCapInstances
            .size()]));
   }

   /**
    * Orders compatibility results by hub id only, so inside a TreeSet two results for the same hub
    * id count as one.
    */
   class HubIdComparator implements Comparator<CompatibilityResult> {

      @Override
      public int compare(CompatibilityResult arg1, CompatibilityResult arg2) {
         return arg1.getHub().getHubId().compareTo(arg2.getHub().getHubId());
      }
   }

   /**
    * Returns the union of the hubs named as candidates by any subprofile, sorted by hub id and
    * without duplicates. Example: hubs A, B, C with candidates {A} in the first subprofile and {C}
    * in the second give [A, C].
    */
   private CompatibilityResult[] pruneCandidateHubs(CompatibilityResult[] hubsToSearch, SubProfile[] subProfiles) {
      Set<CompatibilityResult> prunedSet = new TreeSet<CompatibilityResult>(new HubIdComparator());
      for (SubProfile subProfile : subProfiles) {
         List<CompatibilityResult> hubsToSearchInSubProfile = pruneCandidateHubs(Arrays.asList(hubsToSearch), subProfile);
         prunedSet.addAll(hubsToSearchInSubProfile);
         // Once the set is as large as the input, no later subprofile can add a hub. A subprofile
         // without candidates brings all hubs and so ends the loop at once.
         if (prunedSet.size() == hubsToSearch.length) {
            break;
         }
      }
      return prunedSet.toArray(new CompatibilityResult[prunedSet.size()]);
   }

   /**
    * A subprofile with candidates keeps only the hubs whose id is among them, in input order; any
    * other subprofile keeps all hubs.
    */
   private List<CompatibilityResult> pruneCandidateHubs(List<CompatibilityResult> hubsToSearch, SubProfile subProfile) {
      if (subProfile instanceof SubProfileWithCandidates) {
         PlacementHub[] subProfileHubs = ((SubProfileWithCandidates) subProfile).getCandidateHubs();
         // List.contains is linear, so the filter below costs hubs times candidates comparisons.
         List<String> subProfileHubIds = new ArrayList<String>(subProfileHubs.length);
         for (PlacementHub subProfileHub : subProfileHubs) {
            subProfileHubIds.add(subProfileHub.getHubId());
         }
         List<CompatibilityResult> prunedList = new ArrayList<CompatibilityResult>();
         for (CompatibilityResult hub : hubsToSearch) {
            if (subProfileHubIds.contains(hub.getHub().getHubId())) {
               prunedList.add(hub);
            }
         }
         return prunedList;
      }
      return hubsToSearch;
   }


   /**
    * Matches one capability and folds its hits into the running selection from earlier
    * capabilities through combineSelection; selectedHubs is null for the first capability.
    */
   private HashMap<String, PlacementHub> processIOFilterCapability(
         MatchingContext context, CompatibilityResult[] hubsToSearch,
         CapabilityInstance capInstance,
         Map<String, List<ManagedObjectReference>> datastoreHostMountsMap,
         Map<String, CapabilityBasedProfile> cachedIofilterProfiles,
         Map<String, String> hostNameMap, HashMap<String, PlacementHub> selectedHubs) {

      HashMap<String, PlacementHub> capSel = processIOFilterCapability(context, hubsToSearch, capInstance, datastoreHostMountsMap, cachedIofilterProfiles, hostNameMap);
      return PBMUtil.combineSelection(false, selectedHubs, capSel);
   }

   /**
    * Chooses the IO filter test by the "dataService" feature, the same switch that
    * filterOutIofCapabilities uses.
    */
   private boolean isIOFilterNamespace(String namespace) {
      if(Features.isEnabled("dataService")) {
         return _profileProcessor.isInternalVaioNamespace(namespace);
      } else {
         return PBMUtils.isIOFilterNamespace(namespace);
      }
   }

   /**
    * Maps each hub id to the hosts that mount it; a null or empty array gives an empty map without
    * any query.
    */
   private Map<String, List<ManagedObjectReference>> fetchDatastoreHostMounts(CompatibilityResult[] hubsToSearch) {
      if (ArrayUtils.isEmpty(hubsToSearch)) {
         return Collections.emptyMap();
      }
      List<String> datastores = new ArrayList<String>(hubsToSearch.length);
      for (CompatibilityResult compatibilityResult : hubsToSearch) {
         datastores.add(compatibilityResult.getHub().getHubId());
      }
      Map<String, List<ManagedObjectReference>> datastoreHostMountsMap = vcQuery.fetchDatastoreHostMounts(datastores);
      // sort the host list to make sure the ordering of hosts and the corresponding capabilityprofile key is deterministic
      for (Map.Entry<String, List<ManagedObjectReference>> entry : datastoreHostMountsMap.entrySet()) {
         // Sorts each host list in place by moid value, so key() builds the same string for the
         // same set of hosts whatever order the query returned them in.
         Collections.sort(entry.getValue(), new Comparator<ManagedObjectReference>() {
            @Override
            public int compare(ManagedObjectReference o1, ManagedObjectReference o2) {
               return o1.getValue().compareTo(o2.getValue());
            }
         });
      }
      return datastoreHostMountsMap;
   }

   /**
    * Process the IOFilter capabilities.
    *
    * @param context
    *           - matching request context
    * @param hubsToSearch
    * @param subProfile
    *           - its sub profile to process
    * @param matchingHubs
    *           - this list will be populated with matching hubs
    */
   private boolean processSubProfile(final MatchingContext context,
         CompatibilityResult[] hubsToSearch, final SubProfile subProfile,
         HashMap<String, PlacementHub> matchingHubs) {
      // Returns whether the subprofile had any IO filter capability, whether or not a hub matched;
      // matchingHubs receives the final selection.
      assert matchingHubs != null;
      if (_logger.isTraceEnabled()) {
         _logger.trace("Processing subprofiles: " + subProfile.getName());
      }

      // First separate out the capability instances that belong to IOFilter namespace.
      // Then, process each such capability instance one-by-one.
      CapabilityInstance[] capInstances = subProfile.getCapability();
      // No capabilities means no IO filters, so the caller passes every subprofile on unchanged.
      if (ArrayUtils.isEmpty(capInstances)) {
         _logger.warn("SubProfile " + subProfile.getName() + " has no capability instance to process.");
         return false;
      }

      // These caches live for this one subprofile: profiles by host moid and by host-set key, and
      // host names by moid. A host or a host set is therefore queried once, even when several
      // capabilities or hubs share it.
      Map<String, CapabilityBasedProfile> cachedIofilterProfiles =
            new HashMap<String, CapabilityBasedProfile>();
      Map<String, String> hostNameMap = new HashMap<String, String>();
      Map<String, List<ManagedObjectReference>> datastoreHostMountsMap = null;
      HashMap<String, PlacementHub> selectedHubs = null;
      boolean hasIOFilters = false;
      List<CapabilityInstance> filteredCapInstances =
            new ArrayList<CapabilityInstance>();

      for (CapabilityInstance capInstance : capInstances) {
         if (isIOFilterNamespace(capInstance.getId().getNamespace())) {

            if(!hasIOFilters) {
               //fetch the host mount details lazily, only in case there
               //is an IO Filter related capability present
               datastoreHostMountsMap = fetchDatastoreHostMounts(hubsToSearch);
            }
            hasIOFilters = true;

            // Each IO filter capability's hits are folded into selectedHubs, which starts as null.
            selectedHubs = processIOFilterCapability(context,
                  hubsToSearch, capInstance, datastoreHostMountsMap,
                  cachedIofilterProfiles, hostNameMap, selectedHubs);

            // If no datastores were selected for this iofilter capability,
            // then no match will be found for this subprofile.
            if (selectedHubs.size() == 0) {
               // An empty selection ends the loop, and capabilities after this one are not
               // examined.
               break;
            }
         } else {
            // This is not IOFilter capability, so ignore it...
            filteredCapInstances.add(capInstance);
         }
      }
      //remove iofilter capability from sub profile as we will process it here
      subProfile.setCapability(filteredCapInstances.toArray(new CapabilityInstance[filteredCapInstances.size()]));

      // selectedHubs stays null when no IO filter capability was seen, and matchingHubs is then
      // left empty.
      if(selectedHubs != null) {
         matchingHubs.putAll(selectedHubs);
         if (_logger.isTraceEnabled()) {
            _logger.trace("processSubProfile found " + selectedHubs.size()
                  + " datastores: " + selectedHubs.keySet());
         }
      }
      return hasIOFilters;
   }

   /**
    * Process the IOFilter capabilities.
    *
    * @param context
    *           - matching request context
    * @param hubsToSearch
    *           - hubs to be searched
    * @param reqCapInstance
    *           - a capability instance from PBM request.
    * @param hostNameMap
    *           - cache of hosts to be used when fetching multiple
    *           iofilter profiles from hosts
    *
    * @return
    *           - list of datastores that satisfy the above IOFilter requirement
    */
   private HashMap<String, PlacementHub> processIOFilterCapability(
         MatchingContext context, CompatibilityResult[] hubsToSearch,
         CapabilityInstance reqCapInstance,
         Map<String, List<ManagedObjectReference>> datastoreHostMountsMap,
         Map<String, CapabilityBasedProfile> cachedIofilterProfiles,
         Map<String, String> hostNameMap) {

      if (_logger.isTraceEnabled()) {
         _logger.trace("Processing iofilter capability: " + reqCapInstance);
      }

      HashMap<String, PlacementHub> result = new HashMap<String, PlacementHub>();
      // A null requirement yields no hubs.
      if (reqCapInstance == null) {
         if (_logger.isTraceEnabled()) {
            _logger.trace("Nothing to process");
         }
         return result;
      }

      // Worked out once per call, since it depends only on the requested capability.
      boolean isHintCapability = isHintCapability(reqCapInstance);

      // Each hub is checked on its own; a hub without a profile or without the capability id is
      // left out of the result.
      for (CompatibilityResult compatibilityResult : hubsToSearch) {
         PlacementHub hub = compatibilityResult.getHub();
         // Returns the cached profile when another hub with the same mounting hosts was already
         // handled.
         CapabilityBasedProfile ioFilterResourceProfile = fetchIOFilterResourceProfile(
               hub, datastoreHostMountsMap, cachedIofilterProfiles, hostNameMap);
         if (_logger.isTraceEnabled()) {
            _logger.trace("IOFilter profile for hub " + hub.getHubId() + " is: "
                  + ioFilterResourceProfile);
         }

         // extract the capability instance corresponding to the requirement
         // from the resource profile.
         CapabilityInstance resCapInstance = lookupCapabilityInstance(
               reqCapInstance, ioFilterResourceProfile);
         if (resCapInstance == null) {
            if (_logger.isTraceEnabled()) {
               _logger.trace("Hub " + hub.getHubId()
                     + " does not match the capability "
                     + reqCapInstance.getId().getId());
            }
         } else {
            // The comparison also gets the hub's CompatibilityResult and the hint flag; only a
            // true result adds the hub, keyed by its hub id.
            if (MatchingUtil.matchingCapability(reqCapInstance, resCapInstance,
                  compatibilityResult, isHintCapability, _pbmService, _policyDataCache)) {
               result.put(hub.getHubId(), hub);
            }
         }
      }
      return result;
   }

   /**
    * With the "RISE" feature on, the policy data cache decides; otherwise the metadata factory
    * does.
    */
   private boolean isHintCapability(CapabilityInstance reqCapInstance) {
      if(Features.isEnabled("RISE")) {
         return _policyDataCache.isHintCapability(reqCapInstance);
      } else {
         return _metadataFactory.isHintCapability(reqCapInstance);
      }
   }

   /**
    * Picks the capability instance from the resProfile for the corresponding
    * reqCapInstance passed as a requirement.
    */
   private CapabilityInstance lookupCapabilityInstance(
         CapabilityInstance reqCapInstance, CapabilityBasedProfile resProfile) {
      // Matches on capability id alone, not namespace, and returns the first hit in subprofile
      // order; a missing profile, constraints or subprofile array gives null.
      if (resProfile == null) {
         return null;
      }
      CapabilityConstraints constraints = resProfile.getConstraints();
      // find the capability instance in resource profile corresponding to the
      // required one.
      if (constraints == null) {
         if (_logger.isTraceEnabled()) {
            _logger.trace("No constraints in resource profile: " + resProfile);
         }
         return null;
      }

      SubProfile[] subProfiles = PBMUtil.extractSubProfiles(constraints);
      if (subProfiles == null) {
         if (_logger.isTraceEnabled()) {
            _logger.debug("No subProfiles in resource profile: " + resProfile);
         }
         return null;
      }

      // Iterate all resource profile.. find the capability instance for every
      // subprofile.
      for (SubProfile subProfile : subProfiles) {
         CapabilityInstance[] capabilityInstances = subProfile.getCapability();
         // A subprofile without capabilities ends the search with null, even if later subprofiles
         // exist.
         if (capabilityInstances == null) {
            if (_logger.isTraceEnabled()) {
               _logger.debug("No capability instances in resource profile: "
                     + resProfile);
            }
            return null;
         }
         // The capability instances may contain both IOFilter and vsan
         // instances. If you find a match, use it...
         for (CapabilityInstance capInstance : capabilityInstances) {
            if (capInstance.getId().getId()
                  .equals(reqCapInstance.getId().getId())) {
               return capInstance;
            }
         }
      }
      return null;
   }

   /**
    * Builds a hub's cache key from the sorted moids of its mounting hosts, so hubs mounted by the
    * same hosts share one computed profile. Example: hosts with values h1 and h2 give "*h1h2*".
    * The asterisks set it apart from the bare host moids that share cachedIofilterProfiles.
    */
   private String key(PlacementHub hub, Map<String, List<ManagedObjectReference>> datastoreHostMountsMap) {
      List<ManagedObjectReference> hosts = datastoreHostMountsMap.get(hub.getHubId());
      // A hub with no known hosts gets the null key, so all such hubs share one cache entry.
      if(CollectionUtils.isEmpty(hosts)) {
         return null;
      }
      StringBuilder key = new StringBuilder("*");
      //host ids are already sorted, so the same set of hosts yields the same key
      for (ManagedObjectReference host : hosts) {
         key.append(host.getValue());
      }
      key.append("*");
      return key.toString();
   }

   /**
    * Fetches the IOFilter capability profile for a given datastore. This will
    * fetch the intersection of all capabilities from all hosts that mount this
    * datastore.
    *
    * @param hub
    *           - datastore data structure
    * @param hostNameMap
    *           - cache of hosts to be used when fetching multiple
    *           iofilter profiles from hosts
    *
    * @return vmodl capabilities object that relates to IOFilter capabilities of
    *         the given datastore
    */
   protected CapabilityBasedProfile fetchIOFilterResourceProfile(
         PlacementHub hub,
         Map<String, List<ManagedObjectReference>> datastoreHostMountsMap,
         Map<String, CapabilityBasedProfile> cachedIofilterProfiles,
         Map<String, String> hostNameMap) {

      // A null hub or a non-datastore hub yields no profile, so it never matches an IO filter
      // capability.
      if (hub == null || !hub.getHubType().equals(DATASTORE_TYPE)) {
         _logger
               .warn("IOFilter profiles can be fetched only for datastores and not for : "
                     + hub);
         return null;
      }

      String hubKey = key(hub, datastoreHostMountsMap);
      // The containsKey check is needed besides the null check because a null profile is cached
      // too. Without it, such hubs would be recomputed and their hosts queried again.
      CapabilityBasedProfile iofilterResourceProfile = cachedIofilterProfiles.get(hubKey);
      // have we already calculated for this hub? then return.
      if (iofilterResourceProfile != null || cachedIofilterProfiles.containsKey(hubKey)) {
         return iofilterResourceProfile;
      }

      // With no host list the loop is skipped and a null profile is cached under the hub key.
      List<ManagedObjectReference> hosts = datastoreHostMountsMap.get(hub.getHubId());
      if (hosts != null) {
         // Resolves the names of all these hosts in one query before the loop, which needs them to
         // build provider URLs.
         fetchAllHostNames(hosts, hostNameMap);
         // go thru every host and intersect their iofilters
         for (int i=0; i < hosts.size(); i++) {
            ManagedObjectReference host = hosts.get(i);
            String hostMoid = host.getValue();

            CapabilityBasedProfile iofProfileFromHost =
                  cachedIofilterProfiles.get(hostMoid);
            // Uses the same null-aware caching per host: a host whose profile could not be fetched
            // is cached as null and is not queried again in this pass.
            if (iofProfileFromHost == null && !cachedIofilterProfiles.containsKey(hostMoid)) {
               iofProfileFromHost = fetchIOFilterResourceProfileFromHost(hostMoid, hostNameMap);
               cachedIofilterProfiles.put(hostMoid, iofProfileFromHost);
            }

            if(i == 0) {
               // NB: We are passing the same profile from here to get all
               // vendor IDs replaced correctly as there will be only 1 IDOpValDefn ever
               iofilterResourceProfile = PBMUtil.doIOFilterIntersection(
                     iofProfileFromHost, iofProfileFromHost);
            } else {
               // Each further host's profile is combined with the running result. Example: with
               // hosts h1, h2, h3 the result is doIOFilterIntersection applied to (p1, p1), then
               // to that and p2, then to that and p3, stopping early once it is null.
               iofilterResourceProfile = PBMUtil.doIOFilterIntersection(
                     iofilterResourceProfile, iofProfileFromHost);
            }
            if(iofilterResourceProfile == null) {
               // cannot find any filters intersection, so no point in continuing.
               break;
            }
         }
      }

      // With "dataService" on, capability ids are rewritten before caching, so the cached hub
      // profile already holds the rewritten ids.
      if(Features.isEnabled("dataService")) {
         removeVibIdAndUpdateNamespace(iofilterResourceProfile);
      }
      // Cached even when null, so the lookup above can tell a settled hub from a new one.
      cachedIofilterProfiles.put(hubKey, iofilterResourceProfile);
      return iofilterResourceProfile;
   }

   /**
    * Adds to hostNameMap only the names of hosts not already in it, using a single batch query;
    * nothing is queried when all are known.
    */
   private void fetchAllHostNames(List<ManagedObjectReference> hosts, Map<String, String> hostNameMap) {
      List<String> newHostMoids = new ArrayList<String>(hosts.size());
      for (ManagedObjectReference host : hosts) {
         if(!hostNameMap.containsKey(host.getValue())) {
            newHostMoids.add(host.getValue());
         }
      }
      if(CollectionUtils.isEmpty(newHostMoids)) {
         return;
      }
      Map<String, String> newHostNames = vcQuery.getHostName(newHostMoids);
      hostNameMap.putAll(newHostNames);
   }

   /**
    * Rewrites each capability id in place: the namespace becomes the filter name, and the id
    * becomes name and type joined by "@". Example: if getIOFilterName gives N and getIOFilterType
    * gives T, the id becomes namespace N with id "N@T".
    */
   private void removeVibIdAndUpdateNamespace(CapabilityBasedProfile iofilterResourceProfile) {
      if (iofilterResourceProfile == null) {
         return;
      }

      // Only subprofile-based constraints are rewritten; any other kind is left unchanged.
      if(!(iofilterResourceProfile.getConstraints() instanceof SubProfileCapabilityConstraints)) {
         return;
      }
      SubProfileCapabilityConstraints spCapConstraints = (SubProfileCapabilityConstraints)iofilterResourceProfile.getConstraints();

      for (SubProfile sp : spCapConstraints.getSubProfiles()) {
         CapabilityInstance[] capInstances = sp.getCapability();
         if (capInstances != null) {
            for (CapabilityInstance capInstance : capInstances) {
               String capInstanceId = capInstance.getId().getId();
               String filterName = PBMUtils.getIOFilterName(capInstanceId);
               String filterType = PBMUtils.getIOFilterType(capInstanceId);
               String newCapabilityId = filterName + "@" + filterType;
               capInstance.setId(new CapabilityMetadata.UniqueId(filterName, newCapabilityId));
            }
         }
      }
   }

   /**
    * Construct CapProf for a host. This is done by fetching registered
    * IOFilterProvider for the host and then fetch the CapProf from them.
    *
    * @param hostMoid
    *           - host moid value
    * @param hostNameMap
    *           - cache of hosts to be used when fetching multiple
    *           iofilter profiles from hosts
    *
    * @return CapProf that relates to IOFilter capabilities of the given host
    */
   private CapabilityBasedProfile fetchIOFilterResourceProfileFromHost(
         String hostMoid, Map<String, String> hostNameMap) {
      // Walks host name, provider URL, provider uuid and published profiles in turn; any missing
      // step returns null, which the caller caches for this host.
      String hostName = hostNameMap.get(hostMoid);
      if(hostName == null) {
         _logger.warn("Could not find the host name for host: " + hostMoid);
         return null;
      }

      // compute provider url for the host
      String providerUrl = getVasaProviderUrl(hostName);
      if (providerUrl == null) {
         _logger.warn("Skipping IOFilter capability profile from this host: "
               + hostMoid + " since its VASA provider URL could not be found.");
         return null;
      }

      try {
         // does this host have registered VASA provider?
         String providerUuid = getVasaProviderUuid(providerUrl);
         if (providerUuid == null) {
            return null;
         }
         if (_logger.isTraceEnabled()) {
            _logger.trace("Host " + hostName
                  + " has a registered IOFilter VASA provider: " + providerUuid);
         }

         // fetch iofilter capability profile for this host
         CapabilityBasedProfile[] resProfilesFromHost = getCapabilityProfile(providerUuid);
         if (resProfilesFromHost.length == 0) {
            _logger
                  .warn("Could not fetch iofilter capability profile from this host: "
                        + hostName);
            return null;
         }
         // When several profiles are published, only the first is used.
         if (resProfilesFromHost.length > 1) {
            _logger
                  .error("IOFilter VP has published " + resProfilesFromHost.length
                        + " profiles! "
                        + "Considering only the first published profile.");
         }
         return resProfilesFromHost[0];
      } catch (QsQueryException ex) {
         // Query failures are logged and give a null profile rather than failing the match.
         _logger.error("Query service exception", ex);
      }
      return null;
   }

   /**
    * Without "RISE", the inventory service returns the profiles. With it, they are gathered from
    * persistence: every listed profile id in each stored map for this provider is loaded, and
    * missing profiles are skipped. The result can be empty, which the caller treats as no profile.
    */
   private CapabilityBasedProfile[] getCapabilityProfile(String providerUuid) throws QsQueryException {
      if(!Features.isEnabled("RISE")) {
         return _inventoryService.queryCapabilityProfile(providerUuid);
      } else {
         List<CapabilityBasedProfile> capabilityBasedProfiles = new ArrayList<CapabilityBasedProfile>();
         List<VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>> vpIdToCapabilityProfileIdsStorageIdsMaps = _persistenceManager.getVpIdToCapabilityProfileIdsStorageIdsMap(providerUuid, "nonLegacy");
         for (VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap> vpIdToCapabilityProfileIdsStorageIdsMap : vpIdToCapabilityProfileIdsStorageIdsMaps) {
            String[] capabilityIds = vpIdToCapabilityProfileIdsStorageIdsMap.getValue().getCapabilityProfileIds();
            if (capabilityIds != null) {
               for (String capabilityProfileId : capabilityIds) {
                  VersionedObject<CapabilityProfile> capabilityProfile = _persistenceManager.getCapabilityProfile(capabilityProfileId, false, providerUuid);
                  if (capabilityProfile != null) {
                     capabilityBasedProfiles.add(capabilityProfile.getValue().getCapabilityBasedProfile());
                  }
               }
            }
         }
         return capabilityBasedProfiles.toArray(new CapabilityBasedProfile[capabilityBasedProfiles.size()]);
      }
   }

   /**
    * Without "RISE", the inventory service resolves the uuid; otherwise the policy manager from
    * setStorageService does. A null uuid makes the caller skip the host.
    */
   private String getVasaProviderUuid(String providerUrl) throws QsQueryException {
      if(!Features.isEnabled("RISE")) {
         return _inventoryService.getVasaProviderUuid(providerUrl);
      } else {
         return policyManager.getProviderUuid(providerUrl);
      }
   }

   /**
    * A null or empty host name gives null. Otherwise an https URL is built from the host name with
    * a fixed port and path, and it is used only as the lookup key for the provider uuid.
    */
   private String getVasaProviderUrl(String hostName) {
      if(hostName == null || hostName.isEmpty()) {
         return null;
      }
      return "https://" + hostName + ":9080/version.xml";
   }
}

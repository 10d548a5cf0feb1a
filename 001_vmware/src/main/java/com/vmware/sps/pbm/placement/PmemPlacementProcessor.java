/*
 * Narrows a placement request by handling persistent-memory (PMem) capabilities. process takes the
 * context's single sub-profile and collects the hubs from its compatibility results. It asks
 * VcQuery for each hub's datastore type and passes both to processSubProfile. When the sub-profile
 * asks for PMem-namespace capabilities, those capabilities are stripped and the hubs typed as PMem
 * become its candidates; with no such hub the context is left as it was. The reduced sub-profile
 * is written back into the context's constraints, or the constraints are emptied and the
 * candidates added as matches when no capability remains.
 */
package com.vmware.sps.pbm.placement;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.vmware.spbm.domain.policy.Namespace;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.storage.common.util.Assertions;
import com.vmware.vim.storage.common.util.CollectionUtilities;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent memory placement processor.
 *
 */
public class PmemPlacementProcessor implements PlacementProcessor {
   private static final Logger log = LoggerFactory.getLogger(PmemPlacementProcessor.class);
   /**
    * Queried once per process call to map the collected hubs to datastore type strings.
    */
   private final VcQuery vcQuery;

   public PmemPlacementProcessor(final VcQuery vcQuery) {
      this.vcQuery = vcQuery;
   }

   /**
    * Performs matchmaking based on pmem constraints.
    */
   @Override
   public void process(final MatchingContext context) {
      // The feature check comes before the null check, so with the feature off even a null context
      // returns quietly.
      if (!Features.isEnabled("PMem")) {
         log.warn("PMem feature is disabled and hence skipping {}", getClass().getSimpleName());
         return;
      }
      Assertions.checkNotNull(context, "MatchingContext");
      log.debug("PMEM Placement processor: {}  matching request...", getClass().getSimpleName());

      SubProfileCapabilityConstraints constraints = context.getCapabilityConstraints();
      if (constraints == null) {
         log.warn("No constraints specified.");
         return;
      }

      // 1. PMem placement is possible only if there is one subprofile rule
      final SubProfileCapabilityConstraints.SubProfile[] subProfiles = constraints.getSubProfiles();
      if (isNonSingularProfile(subProfiles)) {
         log.warn("Zero or more than one subprofiles present:{}", ArrayUtils.getLength(subProfiles));
         return;
      }

      // 2. Obtain PlacementHubs from CompatibilityResult
      final CompatibilityResult[] hubsToSearch = context.getCompatibilityResults();
      List<PlacementHub> hubs = getHubsFromCompatibilityResult(hubsToSearch);

      // 3. get datastore type map
      Map<String, String> dsMap = vcQuery.getDatastoreTypeMap(hubs);
      // An empty map leaves the constraints untouched, so the request passes on with its original
      // sub-profile.
      if (dsMap.isEmpty()) {
         log.warn("Empty datasource type map encountered!(possibly some VC query error..returning");
         return;
      }

      // 4. place/match with this constraints alone
      final SubProfileCapabilityConstraints.SubProfile inSubProfile = subProfiles[0];
      // May mutate inSubProfile's capability array in place; a null result (PMem asked for but no
      // PMem hub) falls through below and leaves the constraints unchanged.
      final SubProfileCapabilityConstraints.SubProfile outSubProfile =
         processSubProfile(dsMap, hubs, inSubProfile);

      // 5. Now, check reduced subprofile
      if (outSubProfile != null) {
         if (profileHasNoCapabilitiesLeft(outSubProfile)) {
            log.debug("No capabilities left; so setting empty subprofiles array; must terminate!");
            // An empty sub-profile array marks that no constraints are left for this request.
            constraints.setSubProfiles(new SubProfileCapabilityConstraints.SubProfile[]{});
            // A sub-profile that arrived with no capabilities comes back unchanged and may not
            // carry candidates, so only the candidate-bearing type adds matching hubs.
            if (outSubProfile instanceof SubProfileCapabilityConstraints.SubProfileWithCandidates) {
               SubProfileCapabilityConstraints.SubProfileWithCandidates candidateProfile =
                  (SubProfileCapabilityConstraints.SubProfileWithCandidates) outSubProfile;
               log.debug("Candidate hubs obtained:{}", candidateProfile.getCandidateHubs().length);
               context.addMatchingHubs(getCandidateHubMap(candidateProfile));
            }
         } else {
            log.debug("Capabilities are left;Set the reduced sub-profile to context,clear hub map");
            // Any PMem candidates stay attached to the reduced sub-profile that replaces the
            // original.
            constraints.setSubProfiles(new SubProfileCapabilityConstraints.SubProfile[]{outSubProfile});
         }
      }
   }

   // creates a hashmap out of candidate hub array
   private Map<String,PlacementHub> getCandidateHubMap(final SubProfileCapabilityConstraints.SubProfileWithCandidates
                                                             candidateProfile) {
      // ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys, so two
      // candidate hubs sharing a hub id make this fail.
      ImmutableMap.Builder<String,PlacementHub> builder = ImmutableMap.builder();
      for (PlacementHub hub :candidateProfile.getCandidateHubs()) {
         builder.put(hub.getHubId(), hub);
      }
      return builder.build();
   }

   /**
    * Processes a sub profile that may have some set of capability constraints.
    * <p/>
    * This returns null if the sub profile has PMem capabilities but no PMem datastore matches.
    */
   private SubProfileCapabilityConstraints.SubProfile processSubProfile(final Map<String,String> dsTypeMap, List<PlacementHub> hubs,
                                                                        final SubProfileCapabilityConstraints.SubProfile subProfile) {
      log.debug("Processing subprofile: {}", subProfile.getName());

      SubProfileCapabilityConstraints.SubProfile reducedSubProfile;
      CapabilityInstance[] capabilitiesArray = subProfile.getCapability();
      if (ArrayUtils.isEmpty(capabilitiesArray)) {
         log.warn("SubProfile {} has no capbility instance to process.", subProfile.getName());
         return subProfile;
      }

      // True when any capability instance belongs to the PMem namespace; otherwise the sub-profile
      // is returned as it came.
      if (Namespace.PMEM_NS.any(capabilitiesArray)) {
         // Keeps only the hubs that the type map marks as PMem, keyed by hub id.
         Map<String, PlacementHub> matchingHubs = DatastoreType.PMEM.getHubMap(hubs, dsTypeMap);
         log.debug("hasPmem=true. matchingHubs:{}", matchingHubs);

         if (matchingHubs.isEmpty()) {
            // not found pmem datastore; terminate
            reducedSubProfile = null;
         } else {
            CapabilityInstance[] nonPmemCapabilities = Iterables.toArray(
               Namespace.PMEM_NS.notFilterCapabilities(capabilitiesArray), CapabilityInstance.class);
            // Mutates the caller's sub-profile: capabilities [pmemA, otherB] become [otherB], and
            // the PMem hubs are then attached as candidates.
            subProfile.setCapability(nonPmemCapabilities); // just set the remaining
            reducedSubProfile = PBMUtil.addCandidatesToSubProfile(matchingHubs, subProfile);
            log.debug("processSubProfile found {} datastores", matchingHubs.size());
         }
      } else {
         log.debug("SubProfile {} has no PMem capabilities to process", subProfile.getName());
         reducedSubProfile = subProfile;
      }
      return reducedSubProfile;
   }

   private List<PlacementHub> getHubsFromCompatibilityResult(CompatibilityResult[] hubsToSearch) {
      List<PlacementHub> hubs = CollectionUtilities.newTargetTypeList(hubsToSearch);
      for (CompatibilityResult hub : hubsToSearch) {
         hubs.add(hub.getHub());
      }
      return hubs;
   }

   private boolean profileHasNoCapabilitiesLeft(SubProfileCapabilityConstraints.SubProfile subProfile) {
      return ArrayUtils.isEmpty(subProfile.getCapability());
   }

   private boolean isNonSingularProfile(SubProfileCapabilityConstraints.SubProfile[] subProfiles) {
      // The isEmpty check guards null; null, [] and [a, b] give true, and only a one-element array
      // gives false.
      return (ArrayUtils.isEmpty(subProfiles) || subProfiles.length != 1);
   }
}

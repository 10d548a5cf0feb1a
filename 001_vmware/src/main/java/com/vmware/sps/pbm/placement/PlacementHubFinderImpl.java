/*
 * Works out which placement hubs (datastores or storage pods) can hold storage that meets a
 * capability profile or create spec, and delivers the CompatibilityResult array through the
 * supplied Future. Both public finders pass their constraints to findMatchingHubInt. That method
 * either searches every datastore and pod returned by the VC query when no hubs are given, or
 * handles the whole input by the type of its first hub. Datastore matching has two paths: a
 * shortcut for VVol and PMem system default profiles that sorts hubs by datastore type, or a pass
 * that copies the sub-profile constraints into a MatchingContext and runs the injected
 * PlacementProcessor chain in order. Pod matching expands each pod into its datastores, matches
 * them all in one datastore pass, then merges the results for each pod. The query, service,
 * processor and profile-processor collaborators arrive through setters and must be set before any
 * finder method runs.
 */
package com.vmware.sps.pbm.placement;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.SubProfile;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.fault.QsQueryRuntimeException;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.util.CompatibilityResultUtil;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.util.CommonVpxType;
import com.vmware.vim.binding.pbm.fault.CompatibilityCheckFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementHubFinder;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.util.CollectionUtilities;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.dozer.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlacementHubFinderImpl implements PlacementHubFinder {

   /**
    * The logger is named after the PlacementHubFinder interface, not this implementation, so its
    * output appears under the interface's category.
    */
   private static final Logger _logger = LoggerFactory.getLogger(PlacementHubFinder.class);

   private PBMService _pbmService;
   private VcQuery _vcQuery;
   /**
    * In this class it is read only by the default-profile path, to get each hub's datastore type;
    * inventory lookups and the MatchingContext use _vcQuery instead.
    */
   private VcQuery _pcQuery;
   /**
    * Run in array order against one shared MatchingContext, so each processor sees the state left
    * by the ones before it.
    */
   private PlacementProcessor[] _processors;

   /**
    * A single mapper shared by all instances; it converts sub-profiles to the domain SubProfile
    * type and back when the dataService feature is enabled.
    */
   private static Mapper dozerMapper = DozerBeanMapperSingleton.getInstance();
   private ProfileProcessor _profileProcessor;

   public static final String COMMON_NAMESPACE = "com.vmware.pbm.commons";

   /**
    * Sets the PBMService
    *
    * @param pbmService
    *           pbm service instance
    */
   public void setPbmService(PBMService pbmService) {
      _pbmService = pbmService;
   }

   /**
    * Sets the vcQuery class
    *
    * @param vcQuery
    *           the vcQuery instance
    */
   public void setVcQuery(VcQuery vcQuery) {
      _vcQuery = vcQuery;
   }

   public void setPcQuery(VcQuery pcQuery) {
      _pcQuery = pcQuery;
   }

   public void setProcessors(PlacementProcessor[] processors) {
      _processors = processors;
   }

   public void setProfileProcessor(ProfileProcessor profileProcessor) {
      _profileProcessor = profileProcessor;
   }

   @Override
   public ManagedObjectReference _getRef() {
      // Builds a new reference with fixed type and value on each call.
      ManagedObjectReference moRef = new ManagedObjectReference();
      moRef.setValue("SPBM PlacementFinderHub");
      moRef.setType("PlacementHubFinder");
      return moRef;
   }

   @Override
   public void findMatchingHubWithSpec(PlacementHub[] hubsToSearch,
         CapabilityBasedProfileCreateSpec createSpec, Future<CompatibilityResult[]> future) {
      // The count is used only for the trace message; a null array is allowed here and
      // findMatchingHubInt treats it like an empty one.
      int len = (hubsToSearch == null) ? 0 : hubsToSearch.length;
      _logger.trace("findMatchingHubWithSpec invoked with {} hubs with spec {} ",
            Integer.valueOf(len), createSpec);
      // The profile type is null on this path, and null is never a key of allowedDefaultDsTypes,
      // so a create spec is always matched through the processor chain.
      findMatchingHubInt(hubsToSearch, createSpec.getConstraints(), null, future);
   }

   @Override
   public void findMatchingHub(PlacementHub[] hubsToSearch, ProfileId profile,
         Future<CompatibilityResult[]> future) {
      int len = (hubsToSearch == null) ? 0 : hubsToSearch.length;
      _logger.debug("findMatchingHub invoked with {} hubs", Integer.valueOf(len));
      // A missing profile is reported by throwing InvalidArgument to the caller, before anything
      // is set on the Future.
      CapabilityBasedProfile capProfile = PBMUtil.getProfile(_pbmService, profile);
      if (capProfile == null) {
         _logger.error("Profile with id {} does not exist.", profile);
         throw new InvalidArgument("profile " + profile.getUniqueId());
      }
      // The system-created profile type is passed along so that VVol and PMem default profiles can
      // take the type-only shortcut in findMatchingDatastore.
      findMatchingHubInt(hubsToSearch, capProfile.getConstraints(),
            capProfile.getSystemCreatedProfileType(), future);
   }

   private CompatibilityResult[] getCompatibilityResultForVvolDefaultProfile(
         PlacementHub[] hubs) {
      List<PlacementHub> vvolPlacementHubs = new ArrayList<>();
      List<PlacementHub> nonVvolPlacementHubs = new ArrayList<>();
      List<String> datastores = new ArrayList<>();

      // For each placement hub check the datastore type and filter the vvol stores.
      for (PlacementHub hub : hubs) {
         datastores.add(hub.getHubId());
      }

      try {
         Map<String, String> dataStoreTypeMap =
               _vcQuery.getDatastoreTypes(datastores.toArray(new String[datastores.size()]));
         for (PlacementHub hub : hubs) {
            if (DatastoreType.VVOL.getValue().equals(dataStoreTypeMap.get(hub.getHubId()))) {
               vvolPlacementHubs.add(hub);
            } else {
               nonVvolPlacementHubs.add(hub);
            }
         }
      } catch (QsQueryRuntimeException e) {
         _logger.error("[findMatchingHubForVvolDefaultProfile] Exception occurred:",
               e.getCause());
      }

      List<CompatibilityResult> compatibilityResults = new ArrayList<CompatibilityResult>();

      // For each vvol datastore add Compatibility Result.
      for (PlacementHub hub : vvolPlacementHubs) {
         CompatibilityResult cr = new CompatibilityResult(hub, null, null, null, null, null);
         compatibilityResults.add(cr);
      }
      // For each non vvol datastores add Compatibility Result with faults.
      for (PlacementHub hub : nonVvolPlacementHubs) {
         CompatibilityCheckFault fault = new CompatibilityCheckFault(hub);

         String faultMessage = "The datastore does not match the default policy for"
               + " Virtual Volumes";
         fault.setMessage(faultMessage);
         PBMUtil.populatePBMFaultMessage(fault, "CompatibilityCheckFault.summary", null);
         CompatibilityResult cr = new CompatibilityResult(hub, null, null, null, null, null);
         CompatibilityResultUtil.appendCompatibilityFaults(cr, new MethodFault[] { fault }, true);

         compatibilityResults.add(cr);

      }
      return compatibilityResults.toArray(new CompatibilityResult[compatibilityResults.size()]);
   }

   /**
    * If {@code hubsToSearch} is empty, match all the datastores in the
    * given VC. Otherwise, looks for only the given specified hubs.
    *
    * If {@code hubType} is a datastore, figure out if a datastore hub can be provisioned
    * with the given capability requirements
    *
    * For storagepod, search for all the datastores under a storage pod and figure out if
    * there is a datastore in it which can be provisioned with the given capability
    * requirements for the VM.
    *
    * @param hubsToSearch
    * @param constraints
    * @param systemCreatedProfileType
    * @param result
    */
   private void findMatchingHubInt(PlacementHub[] hubsToSearch,
         CapabilityConstraints constraints, String systemCreatedProfileType,
         Future<CompatibilityResult[]> result) {
      // Null or empty input means search the whole inventory; datastore results come first, then
      // pod results, in one array.
      if (ArrayUtils.isEmpty(hubsToSearch)) {
         List<CompatibilityResult> allCompatibilityResults =
               new ArrayList<CompatibilityResult>();

         // Lets' call the query service to fetch ALL datastores and pods irrespective of
         // their type.
         _logger.trace("Fetching all pods and datastores.");
         ManagedObjectReference[] allDatastores = _vcQuery.getAllDatastores();
         // An inventory with no datastores and no pods still completes the Future, with an empty
         // array.
         if (ArrayUtils.isNotEmpty(allDatastores)) {
            PlacementHub[] allDsHubs = convertMORToHub(allDatastores);
            CompatibilityResult[] compatibilityResults =
                  findMatchingDatastore(allDsHubs, constraints, systemCreatedProfileType);
            allCompatibilityResults.addAll(Arrays.asList(compatibilityResults));
         }
         ManagedObjectReference[] allPods = _vcQuery.getAllStoragePods();
         if (ArrayUtils.isNotEmpty(allPods)) {
            PlacementHub[] allPodHubs = convertMORToHub(allPods);
            CompatibilityResult[] compatibilityResults =
                  findMatchingPod(allPodHubs, constraints, systemCreatedProfileType);
            allCompatibilityResults.addAll(Arrays.asList(compatibilityResults));
         }
         result.set(allCompatibilityResults.toArray(new CompatibilityResult[allCompatibilityResults
               .size()]));
      } else {
         // Only the first hub's type is checked, and the whole array is then handled as that type;
         // the comparison ignores case.
         String hubType = hubsToSearch[0].getHubType();
         if (hubType.equalsIgnoreCase(CommonVpxType.DATASTORE_TYPE)) {
            CompatibilityResult[] compatibilityResults =
                  findMatchingDatastore(hubsToSearch, constraints, systemCreatedProfileType);
            result.set(compatibilityResults);
         } else if (hubType.equalsIgnoreCase(CommonVpxType.STORAGEPOD_TYPE)) {
            CompatibilityResult[] compatibilityResults =
                  findMatchingPod(hubsToSearch, constraints, systemCreatedProfileType);
            result.set(compatibilityResults);
         } else {
            _logger.warn("Invalid hub type: {}", hubType);
            // Any type other than datastore or storage pod throws instead of completing the
            // Future.
            throw new InvalidArgument("Invalid hub type");
         }
      }
   }

   /**
    * Builds one hub for each reference, in the same order, copying the reference value into the
    * hub id and its type into the hub type.
    */
   private PlacementHub[] convertMORToHub(ManagedObjectReference[] mors) {
      PlacementHub[] hubs = new PlacementHub[mors.length];
      for (int i = 0; i < mors.length; i++) {
         PlacementHub hub = new PlacementHub();
         hub.setHubId(mors[i].getValue());
         hub.setHubType(mors[i].getType());
         hubs[i] = hub;
      }
      return hubs;
   }

   /**
    * Pods whose datastore query fails or returns nothing get no entry in podDatastoreMap and so no
    * result. For example, pods P1 holding ds1 and ds2 and P2 holding none give a search list of
    * ds1 and ds2 and a single result, for P1.
    */
   private CompatibilityResult[] findMatchingPod(PlacementHub[] hubsToSearch,
         CapabilityConstraints capabilityConstraints, String systemCreatedProfileType) {
      _logger.debug("Entering findMatchignPod");
      ArrayList<PlacementHub> dsHubToSearch = new ArrayList<PlacementHub>();
      /**
       * This is a map which have pod as key and corresponding datastores list as value
       */
      HashMap<String, ArrayList<PlacementHub>> podDatastoreMap =
            new HashMap<String, ArrayList<PlacementHub>>();
      for (PlacementHub hub : hubsToSearch) {
         // The pod's managed object reference is rebuilt from the hub's type and id so the query
         // service can look up its datastores.
         ManagedObjectReference pod = VcInventoryUtil.getMo(hub.getHubType(), hub.getHubId());
         try {
            // Get the datastores under the pod
            ManagedObjectReference[] dsRefInPod = _vcQuery.queryDatastoresForPod(pod);
            _logger.trace("{} pod contains {} datastores", hub.getHubId(),
                  Integer.valueOf((dsRefInPod == null) ? 0 : dsRefInPod.length));
            if ((dsRefInPod != null) && (dsRefInPod.length > 0)) {
               ArrayList<PlacementHub> dsHubInPod = new ArrayList<PlacementHub>();
               for (ManagedObjectReference dsRef : dsRefInPod) {
                  PlacementHub dsHub = new PlacementHub();
                  dsHub.setHubType(dsRef.getType());
                  dsHub.setHubId(dsRef.getValue());
                  dsHubInPod.add(dsHub);
               }
               dsHubToSearch.addAll(dsHubInPod);
               // Add an entry in the pod , datastore map
               podDatastoreMap.put(hub.getHubId(), dsHubInPod);
            }
         } catch (QsQueryRuntimeException ex) {
            // A failed lookup is logged and that pod is skipped; the remaining pods are still
            // processed.
            _logger.error("Failed to retrieve datastores for pod {}", pod, ex.getCause());
         }
      }
      // The datastores of all pods are matched in one call, so the processor chain runs once
      // rather than once per pod.
      CompatibilityResult[] compatibilityResults =
            findMatchingDatastore(dsHubToSearch.toArray(new PlacementHub[0]),
                  capabilityConstraints, systemCreatedProfileType);
      // Keyed by datastore id. A datastore that belongs to two pods shares a single result, and
      // when ids repeat the later result replaces the earlier one.
      Map<String, CompatibilityResult> compResultMap = new HashMap<String, CompatibilityResult>();
      // Create a map with hubId and comparisonResults
      for (CompatibilityResult compatibilityResult : compatibilityResults) {
         compResultMap.put(compatibilityResult.getHub().getHubId(), compatibilityResult);
      }
      List<CompatibilityResult> finalResult = new ArrayList<CompatibilityResult>();
      int matchingPodCount = 0;
      // Iterate over pod-datastore map
      for (Map.Entry<String, ArrayList<PlacementHub>> entry : podDatastoreMap.entrySet()) {
         String podId = entry.getKey();
         ArrayList<PlacementHub> dsHubList = entry.getValue();
         List<CompatibilityResult> hubResults = getCompatibilityResultforPod(
               compResultMap, dsHubList);
         CompatibilityResult podResult = mergeCompatibilityResults(hubResults, podId);
         // A pod counts as matching when its merged result has no error; the count is used only in
         // the debug message.
         if (podResult.getError() == null) {
            matchingPodCount++;
         }
         finalResult.add(podResult);
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug("findMatchingPod found " + matchingPodCount
               + " matching hubs.");
      }
      return finalResult.toArray(new CompatibilityResult[0]);
   }

   /**
    * Collects the datastore results for one pod in list order. It throws an invalid-argument
    * exception if any datastore has no result, so the pod path depends on findMatchingDatastore
    * returning a result for every hub it was given.
    */
   private List<CompatibilityResult> getCompatibilityResultforPod(
         Map<String, CompatibilityResult> compResultMap,
         List<PlacementHub> dsHubList) {
      List<CompatibilityResult> result = new ArrayList<CompatibilityResult>();
      for (PlacementHub hub : dsHubList) {
         if (compResultMap.containsKey(hub.getHubId())) {
            result.add(compResultMap.get(hub.getHubId()));
         } else {
            throw ExceptionUtil.createInvalidArgumentException(
                  "No compatibility result found for hub", hub.getHubId());
         }
      }
      return result;
   }

   /**
    * Keys are lowercased enum names, so a profile type such as "VVolDefaultProfile" becomes
    * "vvoldefaultprofile" and maps to VVOL whatever its original case.
    */
   private static final Map<String, DatastoreType> allowedDefaultDsTypes = ImmutableMap.of(
         Profile.SystemCreatedProfileType.VVolDefaultProfile.name().toLowerCase(), DatastoreType.VVOL,
         Profile.SystemCreatedProfileType.PmemDefaultProfile.name().toLowerCase(), DatastoreType.PMEM);

   private CompatibilityResult[] findMatchingDatastore(PlacementHub[] hubsToSearch,
         CapabilityConstraints constraints, String systemCreatedProfileType) {
      _logger.debug("Entering findMatchignDatastore");
      // Reached, for example, when none of the searched pods holds any datastore; the result is
      // then an empty array rather than an exception.
      if (ArrayUtils.isEmpty(hubsToSearch)) {
         _logger.warn("No placement hubs specified");
         return (new CompatibilityResult[0]);
      }
      // StringUtils.lowerCase keeps null as null, and an ImmutableMap never contains a null key,
      // so a null profile type skips the shortcut.
      String systemDefaultProfileType = StringUtils.lowerCase(systemCreatedProfileType);
      if (allowedDefaultDsTypes.containsKey(systemDefaultProfileType)) {
         _logger.trace("Checking for Defaults: {}", systemDefaultProfileType);

         // Default profiles are decided only by datastore type. The constraints are not examined,
         // so the SubProfileCapabilityConstraints check below does not apply to them.
         return getDefaultProfileCompatibilityResult(
               allowedDefaultDsTypes.get(systemDefaultProfileType),
               CollectionUtilities.toList(hubsToSearch));
      }

      if (!(constraints instanceof SubProfileCapabilityConstraints)) {
         _logger.error("Invalid constrainsts");
         throw new InvalidArgument();
      }
      SubProfileCapabilityConstraints subProfileConstraints =
            (SubProfileCapabilityConstraints) constraints;
      // New constraint and sub-profile objects are built, so the caller's constraints object and
      // its sub-profile array are not the ones placed in the MatchingContext.
      SubProfileCapabilityConstraints clonedConstraints =
            new SubProfileCapabilityConstraints();
      SubProfileCapabilityConstraints.SubProfile[] subProfiles =
            subProfileConstraints.getSubProfiles();
      // With null or no sub-profiles, the copied constraints have no sub-profiles set.
      int numSubProfiles = (subProfiles != null) ? subProfiles.length : 0;
      if (numSubProfiles > 0) {
         SubProfileCapabilityConstraints.SubProfile[] clonedSubProfiles =
               new SubProfileCapabilityConstraints.SubProfile[numSubProfiles];
         for (int i = 0; i < numSubProfiles; i++) {
            SubProfileCapabilityConstraints.SubProfile subProfile = subProfiles[i];
            // If flag is enabled, flatten the sub-profile
            if (Features.isEnabled("dataService")) {
               SubProfile subProfileDomain = dozerMapper.map(subProfile, SubProfile.class);
               try {
                  subProfileDomain = subProfileDomain.flattenSubProfile(_profileProcessor);
               } catch (Exception e) {
                  _logger.error("Exception occurred while flattening sub-profile", e);
                  throw new RuntimeException("Exception occurred while flattening sub-profile", e);
               }
               subProfile = dozerMapper.map(subProfileDomain,
                     SubProfileCapabilityConstraints.SubProfile.class);
            }
            // Only the name, force-provision flag and capability are carried into the copy.
            clonedSubProfiles[i] = new SubProfileCapabilityConstraints.SubProfile();
            clonedSubProfiles[i].setName(subProfile.getName());
            clonedSubProfiles[i].setForceProvision(subProfile.getForceProvision());
            clonedSubProfiles[i].setCapability(subProfile.getCapability());
         }
         clonedConstraints.setSubProfiles(clonedSubProfiles);
      }
      // The context holds the hubs to search together with the copied constraints, and every
      // processor reads and updates it.
      MatchingContext context = new MatchingContext(_vcQuery, _pbmService, hubsToSearch,
            clonedConstraints);
      _logger.debug("Building matching context after cloning sub profiles");
      for (PlacementProcessor processor : _processors) {
         SubProfileCapabilityConstraints processedConstraints =
               context.getCapabilityConstraints();
         // If there are no more requirements to process, short circuit the evaluation
         // pipeline.
         if ((processedConstraints == null)
               || ArrayUtils.isEmpty(processedConstraints.getSubProfiles())) {
            _logger.debug("No more constraints to process");
            break;
         }
         _logger.debug("Processing with {}", processor.getClass().getSimpleName());
         processor.process(context);
      }
      // The matching hubs are read only for the debug count; the returned value comes from the
      // context's compatibility results.
      PlacementHub[] matchingHubs = context.getMatchingHubs();
      _logger.debug("findMatchingDatastore found {} matching hubs",
            Integer.valueOf(matchingHubs.length));

      // ensure that faults are accumulated for hubs unmatched by all constraints
      context.updateFaultsForHubs();
      return context.getCompatibilityResults();
   }

   /**
    * Sorts hubs by datastore type alone. For VVOL, hubs A (vvol), B (vmfs) and C (vvol) give
    * successful results for A and C first, then a faulted result for B, so the output order can
    * differ from the input order.
    */
   protected CompatibilityResult[] getDefaultProfileCompatibilityResult(
         DatastoreType dsType, List<PlacementHub> hubs) {

      // With the PMem feature off, every hub gets a faulted result and no datastore types are
      // queried.
      if (!Features.isEnabled("PMem") && dsType == DatastoreType.PMEM) {
         return Iterables.toArray(
               Lists.transform(hubs, new UnmatchedHubResult(dsType)),
               CompatibilityResult.class);
      }
      List<PlacementHub> matched = new ArrayList<>();
      List<PlacementHub> unmatched = new ArrayList<>();
      // Empty matched and unmatched lists are passed in to be filled, using the type map that
      // _pcQuery returns for these hubs.
      dsType.spliceHubs(hubs, _pcQuery.getDatastoreTypeMap(hubs), matched, unmatched);
      List<CompatibilityResult> result = new ArrayList<>(hubs.size());
      // Lists.transform returns lazy views; addAll applies the functions at once, so every result
      // object is created here.
      result.addAll(Lists.transform(matched, matchedHubResultMap.get(dsType)));
      result.addAll(Lists.transform(unmatched, unmatchedHubResultMap.get(dsType)));
      return Iterables.toArray(result, CompatibilityResult.class);
   }

   /**
    * Holds entries only for PMEM and VVOL, the same types as the values of allowedDefaultDsTypes;
    * each type reached on the default path needs an entry here, because the lookups are not
    * null-checked.
    */
   private final EnumMap<DatastoreType, UnmatchedHubResult> unmatchedHubResultMap = new EnumMap<DatastoreType, UnmatchedHubResult>(
         DatastoreType.class) {
      {
         put(DatastoreType.PMEM, new UnmatchedHubResult(DatastoreType.PMEM));
         put(DatastoreType.VVOL, new UnmatchedHubResult(DatastoreType.VVOL));
      }
   };

   /**
    * One function per type; the functions hold no state, so PMEM and VVOL behave the same.
    */
   private final EnumMap<DatastoreType, MatchedHubResult> matchedHubResultMap = new EnumMap<DatastoreType, MatchedHubResult>(
         DatastoreType.class) {
      {
         put(DatastoreType.PMEM, new MatchedHubResult());
         put(DatastoreType.VVOL, new MatchedHubResult());
      }
   };

   /**
    * Creates compatibility results with a fault for hubs that do not match the criteria
    * for a datastore type.
    */
   private static final class UnmatchedHubResult implements
         Function<PlacementHub, CompatibilityResult> {

      /**
       * Passed to the utility, which builds a fault for a hub that is not of this datastore type.
       */
      private final DatastoreType dsType;

      public UnmatchedHubResult(DatastoreType dsType) {
         this.dsType = dsType;
      }

      @Override
      public CompatibilityResult apply(PlacementHub hub) {
         // Builds a new result for the hub, with a fault from CompatibilityResultUtil for the
         // expected datastore type.
         return CompatibilityResultUtil.newCompatResultWithFault(hub, dsType);
      }
   }

   /**
    * Creates compatibility results for hubs that match the criteria
    */
   private static final class MatchedHubResult implements
         Function<PlacementHub, CompatibilityResult> {
      @Override
      public CompatibilityResult apply(PlacementHub hub) {
         // Builds a new result that names the hub and adds no fault.
         return CompatibilityResultUtil.newCompatResultWithHub(hub);
      }
   }

   // Merge comparison results for one pod

   private CompatibilityResult mergeCompatibilityResults(
         List<CompatibilityResult> compatibilityResults, String podId) {
      // The pod hub is built from the storage-pod type and the pod id, so the result names the pod
      // rather than any of its datastores.
      PlacementHub podHub = new PlacementHub(CommonVpxType.STORAGEPOD_TYPE, podId);
      CompatibilityResult podCompResult = new CompatibilityResult();
      podCompResult.setHub(podHub);
      // With no datastore results, only the hub is set and there is no error, so such a pod would
      // count as matching. findMatchingPod always passes a non-empty list, because pods without
      // datastores never enter its map.
      if ((compatibilityResults == null) || compatibilityResults.isEmpty()) {
         return podCompResult;
      }
      podCompResult = ComplianceUtil.mergeCompatibilityResults(compatibilityResults, true,
            true);
      // The hub is set again after the merge, so the returned result names the pod rather than a
      // hub taken from the merged datastore results.
      podCompResult.setHub(podHub);

      return podCompResult;
   }

}

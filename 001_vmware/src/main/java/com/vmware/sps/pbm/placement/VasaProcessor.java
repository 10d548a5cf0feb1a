/*
 * Checks storage policy sub-profiles against placement hubs and records on a MatchingContext which
 * hubs match and which faults each hub carries. process validates the constraints, marks the
 * context, then picks one of two paths by feature flag. The first path evaluates each sub-profile
 * through a profile processor, merges the results per hub and folds them into the context's
 * existing results. The second path sorts sub-profiles by namespace owner and fetches datastore
 * types once; it then checks VSAN hubs with the VSAN what-if call and the other hubs against the
 * capability profiles associated with their containers. Collaborators arrive through setters and
 * are used without null checks, so they must be set before process runs.
 */
package com.vmware.sps.pbm.placement;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.spbm.domain.policy.Profile;
import com.vmware.spbm.domain.policy.dozer.DozerBeanMapperSingleton;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.InventoryService;
import com.vmware.sps.StorageMain;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.fault.QsQueryRuntimeException;
import com.vmware.sps.pbm.PBMMetadataFactory;
import com.vmware.sps.pbm.PBMProfileFactory;
import com.vmware.sps.pbm.PBMService;
import com.vmware.sps.pbm.util.CompatibilityResultUtil;
import com.vmware.sps.pbm.util.MatchingUtil;
import com.vmware.sps.pbm.util.PBMUtil;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.vp.PolicyDataCache;
import com.vmware.vim.binding.impl.vim.host.VsanInternalSystem_Impl.NewPolicyBatchImpl;
import com.vmware.vim.binding.pbm.fault.CompatibilityCheckFault;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfile;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints.SubProfileWithCandidates;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.VsanInternalSystem;
import com.vmware.vim.binding.vim.host.VsanInternalSystem.NewPolicyBatch;
import com.vmware.vim.binding.vim.host.VsanInternalSystem.PolicySatisfiability;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.storage.common.util.DatastoreType;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.util.VpxdSSOConnection;
import com.vmware.vim.storage.common.util.VpxdSSOConnectionFactory;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Placement processor whose matching hubs come from VASA-style checks; each collaborator below is
 * injected by its setter and shared by every call on this instance.
 */
public class VasaProcessor implements PlacementProcessor {

   private static Logger _logger = LoggerFactory.getLogger(VasaProcessor.class);
   private InventoryService _inventoryService;
   private VcQuery _vcQuery;
   private PBMMetadataFactory _metadataFactory;
   private PBMProfileFactory _profileFactory;
   private PBMService _pbmService;
   private PersistenceManager _persistenceManager;
   /**
    * Passed straight through to MatchingUtil when a hub's associated profiles are compared with
    * the requested constraints.
    */
   private PolicyDataCache _policyDataCache;
   /**
    * Used only by processVasa20 to resolve each sub-profile's namespace owner;
    * processVasaRulesForDSP takes its profile processor from StorageMain instead.
    */
   private ProfileProcessor _profileProcessor;

   public void setInventoryService(InventoryService inventoryService) {
      _inventoryService = inventoryService;
   }

   public void setVcQuery(VcQuery vcQuery) {
      this._vcQuery = vcQuery;
   }

   public void setPbmMetadataFactory(PBMMetadataFactory metadataFactory) {
      this._metadataFactory = metadataFactory;
   }

   public void setProfileFactory(PBMProfileFactory profileFactory) {
      this._profileFactory = profileFactory;
   }

   public void setPbmService(PBMService pbmService) {
      this._pbmService = pbmService;
   }

   public void setPersistenceManager(PersistenceManager persistenceManager) {
      this._persistenceManager = persistenceManager;
   }

   public void setPolicyDataCache(PolicyDataCache policyDataCache) {
      this._policyDataCache = policyDataCache;
   }

   public void setProfileProcessor(ProfileProcessor profileProcessor) {
      this._profileProcessor = profileProcessor;
   }

   /**
    * Obtains the policy blob for the vsan policy
    *
    * @param constraints - constraints of the vsan policy
    * @param hub - hub at which the policy blob has to be obtained
    * @return - policy blob
    * @throws ExecutionException
    * @throws InterruptedException
    */
   private String getPolicyBlob(CapabilityConstraints constraints, PlacementHub hub) throws
         ExecutionException, InterruptedException {
      // Wraps the requested constraints in a requirement-category STORAGE create spec so the
      // profile manager can render them as a content string for this hub. Only the constraints
      // vary between calls; the name is a fixed value.
      CapabilityBasedProfileCreateSpec cpcs = new CapabilityBasedProfileCreateSpec();
      cpcs.setName("Dummy Policy Name");
      ResourceType rt = new ResourceType();
      rt.setResourceType("STORAGE");
      cpcs.setResourceType(rt);
      cpcs.setCategory(Profile.ProfileCategory.REQUIREMENT.name());
      cpcs.setConstraints(constraints);

      BlockingFuture<String> future = new BlockingFuture<String>();
      _pbmService.getProfileManager().retrieveContentAsStringBySpec(cpcs, hub, future);
      // Blocks until the asynchronous call completes; a failed call surfaces as ExecutionException
      // and an interrupted wait as InterruptedException, and the caller handles both.
      return future.get();
   }

   /**
    * Records a plain-text failure on the hub's result, with the standard summary message attached,
    * using the same flag this class uses when it appends errors.
    */
   private void addCompatibilityCheckFault(CompatibilityResult compatibilityResult,
         String message) {
      CompatibilityCheckFault fault = new CompatibilityCheckFault(compatibilityResult.getHub());
      fault.setMessage(message);
      PBMUtil.populatePBMFaultMessage(fault, "CompatibilityCheckFault.summary", null);
      CompatibilityResultUtil.appendCompatibilityFaults(
            compatibilityResult, new MethodFault[]{fault}, true);
   }

   /**
    * Variant for a reason that is already localizable, such as the one VSAN returns; the message
    * is carried as-is and no summary is added.
    */
   private void addCompatibilityCheckFault(CompatibilityResult compatibilityResult,
         LocalizableMessage message) {
      CompatibilityCheckFault fault = new CompatibilityCheckFault(compatibilityResult.getHub());
      fault.setFaultMessage(new LocalizableMessage[] { message });
      CompatibilityResultUtil.appendCompatibilityFaults(
            compatibilityResult, new MethodFault[]{fault}, true);
   }

   /**
    * Asks the VSAN internal system of the first host mounting the hub whether the policy
    * can be provisioned.
    */
   private Future<PolicySatisfiability[]> getVsanWhatIfResults(PlacementHub hub, String
         policyBlob) throws Exception {
      // Stubs are created on an admin SSO connection, so the datastore, host and VSAN system
      // lookups below run with that connection's rights.
      VpxdSSOConnection connection = VpxdSSOConnectionFactory.getAdminSSOConnection();
      Client client = connection.getVmomiClient();

      Datastore ds = client.createStub(Datastore.class, hub.getHubId());
      // Only the first mounting host is asked. A null or empty mount array throws here, and
      // processUsingVsanWhatIf turns that exception into a fault on the hub.
      Datastore.HostMount[] host = ds.getHost();
      HostSystem hostSystem = client.createStub(HostSystem.class, host[0].getKey());

      VsanInternalSystem vis = client.createStub(
            VsanInternalSystem.class, hostSystem.getConfigManager().getVsanInternalSystem());

      // The batch holds the single policy being tested, and the caller reads only the first
      // satisfiability entry returned.
      NewPolicyBatch npb = new NewPolicyBatchImpl();
      npb.setSize(new long[] { 1 });
      npb.setPolicy(policyBlob);
      _logger.debug("Obtaining what-if results for policy: {} from host: {}",
            npb.getPolicy(), host[0].getKey());

      Future<PolicySatisfiability[]> future = new BlockingFuture<PolicySatisfiability[]>();
      vis.canProvisionObjects(new NewPolicyBatch[] {npb}, false, future);
      // The future is returned unresolved so the caller can issue requests for every hub before
      // waiting on any of them.
      return future;
   }

   /**
    * Checks the VSAN hubs among the candidates using the VSAN what-if API.
    */
   private Map<String, PlacementHub> processUsingVsanWhatIf(MatchingContext context,
         PlacementHub[] candidateHubs, Map<String, String> datastoreTypeMap) {
      // Works in two passes: the first pass sends a what-if request for each VSAN hub, and the
      // second waits on each reply and sorts the hub into matching or faulted.
      CompatibilityResult[] hubsToSearch = context.getCompatibilityResults();

      // A null candidate array leaves this null and every hub is considered, while an empty array
      // filters out all hubs. Example: with candidates {ds-1} and results for ds-1 and ds-2, only
      // ds-1 is checked.
      Map<String, Boolean> candidateHubIds = null;
      if (candidateHubs != null) {
         candidateHubIds = new HashMap<String, Boolean>();
         for (PlacementHub candidateHub : candidateHubs) {
            candidateHubIds.put(candidateHub.getHubId(), true);
         }
      }

      // The blob is built lazily from the first VSAN hub and reused for later hubs. If building it
      // fails it stays null, so the next VSAN hub tries again.
      String policyBlob = null;
      Map<String, PlacementHub> matchingHubs = new HashMap<String, PlacementHub>();

      // Keyed by the result object; the HashMap gives no order, so replies are collected in
      // arbitrary order.
      Map<CompatibilityResult, Future<PolicySatisfiability[]>> vsanResults =
            new HashMap<CompatibilityResult, Future<PolicySatisfiability[]>>();
      //call VSAN API to retrieve what-if results
      for (CompatibilityResult compatibilityResult : hubsToSearch) {
         PlacementHub hub = compatibilityResult.getHub();
         if (candidateHubIds != null) {
            if (candidateHubIds.get(hub.getHubId()) == null) {
               // not a candidate hub, skip it
               continue;
            }
         }
         String datastoreType = null;
         if (datastoreTypeMap != null) {
            datastoreType = datastoreTypeMap.get(hub.getHubId());
         }
         //Using the SPBM to VSAN mechanism to do the compatibility check if the datastore is vsan
         if (datastoreType != null && datastoreType.equals(DatastoreType.VSAN.getValue())) {
            if (policyBlob == null) {
               try {
                  policyBlob = getPolicyBlob(context.getCapabilityConstraints(), hub);
               } catch (ExecutionException e) {
                  String message = "Error while obtaining policy blob corresponding to VSAN " +
                        "policy: " + e;
                  addCompatibilityCheckFault(compatibilityResult, message);
                  _logger.error(message);
                  continue;
               } catch (InterruptedException e) {
                  String message = "Error while obtaining policy blob corresponding to VSAN " +
                        "policy: " + e;
                  addCompatibilityCheckFault(compatibilityResult, message);
                  _logger.error(message);
                  continue;
               }
            }

            Future<PolicySatisfiability[]> future = null;
            try {
               future = getVsanWhatIfResults(hub, policyBlob);
            } catch (Exception e) {
               String message = "Error while fetching what-if results from VSAN: " + e;
               addCompatibilityCheckFault(compatibilityResult, message);
               _logger.error(message);
            }

            // A null future means the request failed and a fault has already been recorded, so the
            // hub is left out of the second pass.
            if (future != null) {
               vsanResults.put(compatibilityResult, future);
            }
         }
      }

      for (Entry<CompatibilityResult, Future<PolicySatisfiability[]>> result :
            vsanResults.entrySet()) {
         CompatibilityResult compatibilityResult = result.getKey();
         PlacementHub hub = compatibilityResult.getHub();

         PolicySatisfiability ps = null;
         try {
            // Waits for the reply and reads only the first entry. Any exception, including one
            // from an empty reply array, becomes a fault, and the hub is left out of the matching
            // set.
            ps = result.getValue().get()[0];
         } catch (Exception e) {
            String message = "Error while fetching what-if results from VSAN: " + e;
            addCompatibilityCheckFault(compatibilityResult, message);
            _logger.error(message);
         }

         if (ps != null) {
            boolean satisfiable = ps.isIsSatisfiable();
            _logger.info("What-if results for {} : isSatisfiable = {}",
                  hub.getHubId(), satisfiable);
            // An unsatisfiable hub receives VSAN's reason as a localizable fault and is not added.
            // A satisfiable hub is added under its hub id.
            if (!satisfiable) {
               addCompatibilityCheckFault(compatibilityResult, ps.getReason());
               String message = ps.getReason().getMessage();
               _logger.info("What-if results: Reason = {}", message);
            } else {
               matchingHubs.put(hub.getHubId(), hub);
            }
         }
      }

      _logger.debug("VasaProcessor matching found {} matching hubs using VSAN compatibility check",
            matchingHubs.size());
      return matchingHubs;
   }

   /**
    * Each hub may have a list of associated profiles, this method checks if the specified hub
    * has any compatible profiles
    */
   Map<String, PlacementHub> processUsingMatchingUtils(
         MatchingContext context, Map<String, String> datastoreTypeMap) {
      // Covers the hubs the VSAN path skips. Unlike that path, a null type map means every hub is
      // examined here.
      Map<String, PlacementHub> matchingHubs = new HashMap<String, PlacementHub>();
      CompatibilityResult[] hubsToSearch = context.getCompatibilityResults();

      for (CompatibilityResult compatibilityResult : hubsToSearch) {
         PlacementHub hub = compatibilityResult.getHub();
         String datastoreType = null;
         if (datastoreTypeMap != null) {
            datastoreType = datastoreTypeMap.get(hub.getHubId());
         }
         //No need to use the new code path using MatchingUtil if the datastore is vsan
         if (datastoreType != null && datastoreType.equals(DatastoreType.VSAN.getValue())) {
            continue;
         }

         try {
            // The hub's container id keys the profile lookup. A missing id only logs a warning,
            // and the hub stays unmatched without a fault.
            String containerId = _vcQuery.getContainerId(hub.getHubId());
            if (containerId == null) {
               _logger.warn("Failed to fetch contianer id for hub: {}", hub);
               // We can still try others hubs
            } else {
               _logger.debug("Container id for hub {} is {}", hub.getHubId(), containerId);
               ProfileId[] profiles = queryAssociatedProfiles(containerId);
               if (profiles == null || profiles.length == 0) {
                  _logger.warn("No profile associated for container " + containerId);
               } else {
                  // Profiles are tried in order and the first match wins. That match clears the
                  // result's warning, records the hub and stops the loop, so later profiles are
                  // not checked.
                  for (ProfileId profile : profiles) {
                     CapabilityBasedProfile resCapabilityProfile =
                           _profileFactory.getProfile(profile.getUniqueId());
                     if (resCapabilityProfile == null) {
                        _logger.warn("Profile does not exist: " +
                              profile.getUniqueId());
                     } else {
                        // matching the resCapabilityProfile with constraints specified
                        if (MatchingUtil.matchingConstraintsWithProfile(
                              resCapabilityProfile,
                              context.getCapabilityConstraints(),
                              compatibilityResult,
                              _metadataFactory,
                              _policyDataCache,
                              _pbmService
                              )) {
                           compatibilityResult.setWarning(null);
                           matchingHubs.put(hub.getHubId(), hub);
                           break;
                        }
                     }
                  }
               }
            }
         } catch (QsQueryException ex) {
            _logger.error("Query service exception: ", ex);
         } catch (QsQueryRuntimeException ex) {
            _logger.error("Query service exception", ex);
         }
      }

      if (_logger.isDebugEnabled()) {
         _logger.debug("VasaProcessor matching found " + matchingHubs.size()
               + " matching hubs using MatchingUtil compatibility check");
      }
      return matchingHubs;
   }

   /**
    * The RISE feature flag chooses where associations are read from: the key-value store through
    * the persistence manager, or the inventory service. The result may be null or empty, and the
    * caller treats both as no profiles.
    */
   private ProfileId[] queryAssociatedProfiles(String containerId) throws QsQueryException {
      ProfileId[] profiles = null;
      if (Features.isEnabled("RISE")) {
         profiles = PBMUtil.queryAssociatedProfilesFromKV(containerId, _persistenceManager);
      } else {
         profiles = _inventoryService.getAssociatedProfileForContainer(containerId);
      }
      return profiles;
   }

   /**
    * Missing constraints or sub-profiles return early, before the context is marked as using this
    * processor, so the context is left unchanged.
    */
   public void process(MatchingContext context) {
      _logger.info("VasaProcessor processing matching request...");
      {
         SubProfileCapabilityConstraints constraints = context.getCapabilityConstraints();
         if (constraints == null) {
            _logger.warn("No constraints specified.");
            return;
         }

         SubProfileCapabilityConstraints.SubProfile[] subProfiles = constraints.getSubProfiles();
         if (subProfiles == null || subProfiles.length == 0) {
            _logger.warn("No subprofile to process.");
            return;
         }

         // The context is marked before evaluation starts, so it stays marked even if the
         // evaluation below throws.
         context.setVasaProcessorUsed(true);
         // The dataService flag selects the per-sub-profile evaluation; otherwise the
         // namespace-based processVasa20 runs.
         if (Features.isEnabled("dataService")) {
            processVasaRulesForDSP(context, subProfiles);
         } else {
            processVasa20(context, subProfiles);
         }
         // Runs after either path, converting the faults gathered on the context's results into
         // vmodl exceptions.
         ComplianceUtil.convertToVmodlExceptions(context.getCompatibilityResults());
         _logger.trace("[VasaProcessor.process] context output: {}", context);
      }
   }

   public void processVasaRulesForDSP(MatchingContext context, SubProfile[] subProfiles) {
      SimpleTimeCounter counter =
            new SimpleTimeCounter(getClass().getName() + ": [processVasaRulesForDSP]");
      try {
         // process subprofile with VP
         ProfileProcessor profileProcessor = StorageMain.getprofileProcessor();
         CompatibilityResult[] compatResult = context.getCompatibilityResults();
         // All hubs are drawn from the context's current results. Their subjects are resolved once
         // here and looked up again for each sub-profile.
         List<PlacementHub> allHubs = ComplianceUtil.getAllHubs(Arrays.asList(compatResult));

         // Get all hub Subjects for the list of input hubs.
         Map<PlacementHub, PlacementHubSubject> mapOfAllSubject =
               profileProcessor.getHubSubjectsFromHubs(allHubs);
         List<CompatibilityResult> subProfileResult = new ArrayList<CompatibilityResult>(
               allHubs.size());
         // 1. Evaluate each Subprofile
         for (SubProfile subProfile : subProfiles) {
            // 2. Get all the candidate hubs for the subProfile
            List<PlacementHub> candidateHubs = null;
            // A sub-profile with candidates is checked only against those hubs, and a null
            // candidate array gives an empty list, so that sub-profile yields no results. A plain
            // sub-profile is checked against every hub.
            if (subProfile instanceof SubProfileWithCandidates) {
               PlacementHub[] tempHubs = ((SubProfileWithCandidates) subProfile).getCandidateHubs();
               if (tempHubs != null) {
                  candidateHubs = Arrays.asList(tempHubs);
               } else {
                  candidateHubs = Collections.emptyList();
               }
            } else {
               candidateHubs = Collections.unmodifiableList(allHubs);
            }

            // Maps the vmodl sub-profile to the domain type whose getCompatibilityResults does the
            // actual evaluation.
            com.vmware.spbm.domain.policy.SubProfile domainSubProfile =
                  DozerBeanMapperSingleton.getInstance().map(subProfile,
                        com.vmware.spbm.domain.policy.SubProfile.class);

            List<PlacementHubSubject> hubSubjects =
                  getHubsSubjects(candidateHubs, mapOfAllSubject);

            _logger.trace("PlacementHub to PlacementHubSubject map: {}", hubSubjects);

            // 3. Evaluate subProfile against the PlacementHubSubjects.
            List<CompatibilityResult> compatResults =
                  domainSubProfile.getCompatibilityResults(profileProcessor, hubSubjects);
            // Results pile up across all sub-profiles, so one hub may appear several times here
            // before the merge.
            subProfileResult.addAll(compatResults);
         }

         // 4. merge the result of the sub profile evaluations.
         List<CompatibilityResult> mergedResult =
               mergeCompatibilityResultsForSubProfiles(subProfileResult);
         // 5. Update the context object.
         appendCompatibilityResult(mergedResult, context);

      } catch (Exception e) {
         _logger.error("Exception in vasa processor", e);
         // Any failure is logged and rethrown unchecked, so process does not reach its fault
         // conversion. The finally block still stops the timer.
         throw new RuntimeException("Exception in vasa processor", e);
      } finally {
         counter.stop();
      }
   }

   /**
    * Looks hubs up by PlacementHub equality. A hub without a subject is dropped with a warning, so
    * it gets no result for this sub-profile.
    */
   private List<PlacementHubSubject> getHubsSubjects(List<PlacementHub> inputHubs,
         Map<PlacementHub, PlacementHubSubject> mapOfAllSubject) {
      List<PlacementHubSubject> result = new ArrayList<PlacementHubSubject>();
      for (PlacementHub hub : inputHubs) {
         PlacementHubSubject hubSubject = mapOfAllSubject.get(hub);
         if (hubSubject != null) {
            result.add(mapOfAllSubject.get(hub));
         } else {
            _logger.warn("HubSubject is null for {}", hub);
         }
      }
      return result;
   }

   /**
    * called from process() to evaluate the profile against candidate hubs
    *
    * @param context
    * @param subProfiles
    */
   public void processVasa20(MatchingContext context, SubProfile[] subProfiles) {
      SimpleTimeCounter counter =
            new SimpleTimeCounter(getClass().getName() + ": [processVasa20]");
      try {
         // The loop sorts sub-profiles by owner. A vsan owner selects the what-if path; if several
         // are vsan, the last one is kept.
         SubProfile vsanSubProfile = null;
         boolean hasVsanNamespace = false;
         boolean hasVvolNamespace = false;
         for (SubProfile subProfile : subProfiles) {
            String subProfileOwner = PBMUtils.getSubProfileOwner(subProfile, _profileProcessor);
            if ("vsan".equalsIgnoreCase(subProfileOwner)) {
               hasVsanNamespace = true;
               vsanSubProfile = subProfile;
            } else if (PBMUtils.isVMWCommonNamespace(subProfileOwner)) {
               hasVvolNamespace = true;
            } else if (!PBMUtils.isTagNamespace(subProfileOwner) &&
                       !PBMUtils.isIOFilterNamespace(subProfileOwner)) {
               // Unknown namespace case: assume the vvol processor path.
               hasVvolNamespace = true;
            }
         }

         if (!hasVsanNamespace && !hasVvolNamespace) {
            _logger.debug("Profile doesn't have any VSAN or VVOL rules");
            return;
         }

         List<String> hubList = new ArrayList<String>();
         for (CompatibilityResult compatibilityResult : context.getCompatibilityResults()) {
            hubList.add(compatibilityResult.getHub().getHubId());
         }

         // If the type lookup throws QsQueryRuntimeException, the map stays null. The VSAN path
         // then finds no VSAN hubs, and the MatchingUtil path examines every hub.
         Map<String, String> datastoreTypeMap = null;
         try {
            datastoreTypeMap = _vcQuery.getDatastoreTypes(hubList.toArray(new String[hubList
                  .size()]));
         } catch (QsQueryRuntimeException e) {
            // Code can continue gracefully in this case
            _logger.error("Unable to obtain datastore type from IS.", e.getCause());
         }

         if (hasVsanNamespace) {
            // Only the VSAN sub-profile's candidate hubs restrict the what-if check; a sub-profile
            // without candidates leaves this null, so all hubs are considered.
            PlacementHub[] candidateHubs = null;
            if (vsanSubProfile instanceof SubProfileWithCandidates) {
               candidateHubs = ((SubProfileWithCandidates) vsanSubProfile).getCandidateHubs();
            }
            context.addMatchingHubs(processUsingVsanWhatIf(context, candidateHubs,
                  datastoreTypeMap));
         }

         // Both paths may run for one profile, and each adds its own matching hubs to the context.
         if (hasVvolNamespace) {
            context.addMatchingHubs(processUsingMatchingUtils(context, datastoreTypeMap));
         }
      } finally {
         counter.stop();
      }
   }

   /**
    * Aggregates the compatibility result for each sub-profile for this hub and concatenates the
    * compatibility result of sub-profiles into one. The final result per-hub (for a given hubId)
    * will be
    * one compatibility result containing all errors and warning of all sub profiles.
    *
    * @param compatibilityResults
    * @return
    */
   private List<CompatibilityResult> mergeCompatibilityResultsForSubProfiles(
         List<CompatibilityResult> compatibilityResults) {
      // Groups results by hub id and merges each group into one result. Example: three
      // sub-profiles evaluated on ds-1 yield three results, which become one that carries all
      // their errors and warnings.
      Map<String, List<CompatibilityResult>> inputMap = ComplianceUtil
            .aggregateByHubId(compatibilityResults);
      // Sized for the unmerged input, which is an upper bound since the output holds one entry per
      // distinct hub id.
      List<CompatibilityResult> netResult = new ArrayList<CompatibilityResult>(
            compatibilityResults.size());

      for (Entry<String, List<CompatibilityResult>> entry : inputMap.entrySet()) {
         List<CompatibilityResult> hubCompatibilityResults = entry.getValue();
         CompatibilityResult netCompatibility = ComplianceUtil.mergeCompatibilityResults(
               hubCompatibilityResults, false, false);
         netResult.add(netCompatibility);
      }
      _logger.trace("[mergeCompatibilityResultsForSubProfiles]: {}", netResult);
      return netResult;
   }

   private void appendCompatibilityResult(List<CompatibilityResult> subProfileResults,
         MatchingContext context) {
      // The context's existing results are grouped by hub id, and every merged hub must already
      // have exactly one of them; the checkArgument throws IllegalArgumentException when a group
      // has another size.
      Map<String, List<CompatibilityResult>> prevResultsMap = ComplianceUtil
            .aggregateByHubId(Lists.newArrayList(context.getCompatibilityResults()));
      Map<String, PlacementHub> matchingHubs = new HashMap<String, PlacementHub>();
      for (CompatibilityResult subProfileResult : subProfileResults) {
         List<CompatibilityResult> prevResultList = prevResultsMap.get(subProfileResult.getHub()
               .getHubId());
         Preconditions.checkArgument(prevResultList.size() == 1,
               "Only one CompatibilityResult list allowed. Original result is: %s", prevResultList);
         CompatibilityResult prevResult = prevResultList.get(0);
         // A merged result without errors makes the hub match: its count, matching resources and
         // utilization are copied over and the earlier error is cleared. Otherwise its errors are
         // appended to the existing result.
         if (subProfileResult.getError() == null) {
            matchingHubs.put(subProfileResult.getHub().getHubId(), subProfileResult.getHub());
            prevResult.setHowMany(subProfileResult.getHowMany());
            prevResult.setMatchingResources(subProfileResult.getMatchingResources());
            prevResult.setUtilization(subProfileResult.getUtilization());
            prevResult.setError(null);
         } else {
            Exception[] ex = subProfileResult.getError();
            CompatibilityResultUtil.appendCompatibilityFaults(prevResult, ex, true);
         }
         // Warnings are appended whether or not the hub matched, with the flag this class uses for
         // warnings.
         Exception[] warning = subProfileResult.getWarning();
         if (warning != null) {
            _logger.debug("[appendCompatibilityResult]: Appending warning for hub: {}",
                  subProfileResult.getHub());
            CompatibilityResultUtil.appendCompatibilityFaults(prevResult, warning, false);
         }
      }
      _logger.debug("Matching hubs for VasaProcessor: {}", matchingHubs);
      // Only hubs whose merged result had no error reach the context here.
      context.addMatchingHubs(matchingHubs);
   }

}

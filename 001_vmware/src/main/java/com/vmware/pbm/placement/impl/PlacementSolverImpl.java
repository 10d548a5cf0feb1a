/*
 * Answers placement compatibility queries by grouping candidate hubs by hub type and asking every
 * hub finder registered for each type whether those hubs satisfy a stored storage profile or an
 * inline set of capability constraints, then merging the answers. checkCompatibility and
 * checkCompatibilityWithSpec do this fan-out. queryMatchingHub and queryMatchingHubWithSpec reduce
 * their results to the matching hubs. checkRequirements picks one of the two paths from a
 * requirement list, and getProfileToCompatibleDatastores runs queryMatchingHub once for each
 * storage requirement profile. Every public operation reports results and faults through the
 * caller's future, and the calling thread waits for each finder before it contacts the next.
 */
package com.vmware.pbm.placement.impl;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.placement.HubFinderRegistryService;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.PolicyService;
import com.vmware.sps.StorageMain;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.CapabilityConstraintsRequirement;
import com.vmware.vim.binding.pbm.placement.CapabilityProfileRequirement;
import com.vmware.vim.binding.pbm.placement.CapacityRequirement;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementHubFinder;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.placement.ProfileToDatastoreInfo;
import com.vmware.vim.binding.pbm.placement.Requirement;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.pbm.profile.ResourceTypeEnum;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlacementSolverImpl implements PlacementSolver {
   private static Logger _log = LoggerFactory.getLogger(PlacementSolverImpl.class);
   private final ManagedObjectReference _moRef;
   /**
    * Source of the finder descriptors for each hub type; every compatibility check looks its
    * finders up here on each call.
    */
   private final HubFinderRegistryService _regService;
   /**
    * Used only to validate the capability constraints of a create spec before any finder is
    * contacted.
    */
   private final PolicyService _policyService;

   public PlacementSolverImpl(HubFinderRegistryService reg, PolicyService policyService) {
      // As in the hub finder registry, the reference type comes from the PlacementSolver binding's
      // WSDL name and the value is fixed.
      _moRef = new ManagedObjectReference();
      _moRef.setType(VmodlTypeMap.Factory.getTypeMap().getVmodlType(
            PlacementSolver.class).getWsdlName());
      _moRef.setValue("placementSolver");
      _regService = reg;
      _policyService = policyService;
   }

   @Override
   public ManagedObjectReference _getRef() {
      return this._moRef;
   }

   @Override
   public void queryMatchingHub(final PlacementHub[] hubsToSearch,
         final ProfileId profile, final Future<PlacementHub[]> future) {
      // Times the whole query, including the compatibility check, and the finally block stops it
      // on every path.
      SimpleTimeCounter counter = new SimpleTimeCounter
            (this.getClass().getName() + ": [queryMatchingHub]");
      try {
         // checkCompatibility completes this future on every path before it returns, so the get
         // below never waits on another thread; a fault set there comes out of get and is handled
         // by the catch blocks.
         Future<CompatibilityResult[]> futureCompatibilityResult =
               new ClientFutureImpl<CompatibilityResult[]>();
         CompatibilityResult[] compatibilityResult = null;

         // Check for compatibility against given profile
         checkCompatibility(hubsToSearch, profile, futureCompatibilityResult);

         // Get Result from compatibility check
         compatibilityResult = futureCompatibilityResult.get();

         // Find matching hubs from result
         PlacementHub matchingHubs[] = PBMUtils.getMatchingHubs(compatibilityResult);

         // An empty match list completes the future with no value rather than with an empty array.
         if (matchingHubs.length > 0) {
            // Set future with matching hubs
            future.set(matchingHubs);
         } else {
            future.set();
         }
      } catch (RuntimeFault e) {
         // Runtime faults reach the caller with their own class; any other exception is converted
         // to a PBMFault.
         _log.error("Runtime exception during queryMatchingHub: ", e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
      } catch (Exception e) {
         _log.error("Exception during queryMatchingHub: ", e);
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
      } finally {
         counter.stop();
      }
   }

   @Override
   public void queryMatchingHubWithSpec(PlacementHub[] hubsToSearch,
         CapabilityBasedProfileCreateSpec createSpec, Future<PlacementHub[]> future) {
      // checkCompatibilityWithSpec completes this future on every path before it returns, so the
      // get below reads a value or fault that is already set.
      Future<CompatibilityResult[]> futureCompatibilityResult =
            new ClientFutureImpl<CompatibilityResult[]>();
      CompatibilityResult[] compatibilityResult = null;
      try {
         // Check for compatibility against createSpec
         checkCompatibilityWithSpec(hubsToSearch, createSpec, futureCompatibilityResult);

         // Get Result from compatibility check
         compatibilityResult = futureCompatibilityResult.get();
      } catch (RuntimeFault e) {
         _log.error("Runtime exception during queryMatchingHubWithSpec: ", e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
         return;
      } catch (Exception e) {
         _log.error("Exception during queryMatchingHubWithSpec: ", e);
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
         return;
      }

      // Find matching hubs from result
      PlacementHub matchingHubs[] = PBMUtils.getMatchingHubs(compatibilityResult);

      // Matching runs only after the check has succeeded, because each fault branch above returns
      // early.
      if (matchingHubs.length > 0) {
         // Set future with matching hubs
         future.set(matchingHubs);
      } else {
         future.set();
      }
   }

   /**
    * Groups hubs by hub type and keeps input order within each group. For example, Datastore ds1,
    * StoragePod pod1 and Datastore ds2 give {Datastore: [ds1, ds2], StoragePod: [pod1]}, and each
    * key then costs one registry lookup.
    */
   private HashMap<String, ArrayList<PlacementHub>> createHubTypeMap(PlacementHub[] hubs) {
      HashMap<String, ArrayList<PlacementHub>> hubTypeMap =
               new HashMap<String, ArrayList<PlacementHub>>();
      // Null and empty input both take this path, so the two cases look the same downstream.
      if (hubs == null || hubs.length == 0) {
         // Include DATASTORE_TYPE with an empty ArrayList and let hub finders decide what to return
         hubTypeMap.put(HubFinderRegistryImpl.DATASTORE_TYPE, new ArrayList<PlacementHub>());
      } else {
         for (PlacementHub hub : hubs) {
            String hubType = hub.getHubType();
            ArrayList<PlacementHub> hubList = hubTypeMap.get(hubType);
            if (hubList == null) {
               hubList = new ArrayList<PlacementHub>();
            }
            hubList.add(hub);
            // Putting the list back is needed only for a newly created list; an existing list is
            // stored again under the same key.
            hubTypeMap.put(hubType, hubList);
         }
      }
      return hubTypeMap;
   }

   @Override
   public void checkCompatibility(final PlacementHub[] hubsToSearch,
         final ProfileId profile, final Future<CompatibilityResult[]> future) {
      try {
         // A null or empty profile id fails the future with InvalidArgument before any hub is
         // grouped or any finder is contacted.
         PBMUtils.checkNullOrEmptyArgument(profile, "profile");
      } catch (InvalidArgument e) {
         _log.error("InvalidArgument Exception during checkCompatibility: ", e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
         return;
      }

      if (_log.isDebugEnabled()) {
         _log.debug("[checkCompatibility] ProfileId: " + profile.getUniqueId());
         _log.debug("[checkCompatibility] hubsToSearch: " + Arrays.toString(hubsToSearch));
      }

      // Group hubsToSearch by hub type and query the hub finders registered for each type.
      HashMap<String, ArrayList<PlacementHub>> hubTypeMap = createHubTypeMap(hubsToSearch);

      // Collects results across all hub types and finders in visiting order. Answers from
      // different finders are appended without merging, so one hub may have several results.
      final ArrayList<CompatibilityResult> allResults = new ArrayList<CompatibilityResult>();
      try {
         // HashMap iteration order is unspecified, so the hub types in the result need not follow
         // the order of the input.
         for (Map.Entry<String, ArrayList<PlacementHub>> entry : hubTypeMap.entrySet()) {
            String hubType = entry.getKey();
            PlacementHub[] hubs = entry.getValue().toArray(new PlacementHub[0]);
            PlacementHubFinder.Info[] infos = this._regService.fetchPlacementHubFinders(hubType);
            // A single hub type with no registered finder fails the whole call with
            // InvalidArgument and discards the results already gathered for earlier types.
            if (infos == null) {
               String msg = "No PlacementHubFinder found for hubType: " + hubType;
               _log.error(msg);
               InvalidArgument fault = new InvalidArgument(msg);
               ExceptionUtil.setFutureException(fault, future, InvalidArgument.class);
               return;
            } else {
               if (_log.isDebugEnabled()) {
                  _log.debug("Found PlacementHubFinder for hubType : " + hubType);
               }
            }
            for (PlacementHubFinder.Info info : infos) {
               // Each descriptor is turned into a finder stub from its location URI and finder
               // reference. A malformed location throws URISyntaxException, which reaches the
               // generic catch and becomes a PBMFault.
               PlacementHubFinder finder =
                        PBMUtils.retrieveManagedObject(new URI(info.getLocation()),
                              PlacementHubFinder.class, info.getFinder());
               // BlockingFuture makes get wait until the finder completes, so finders are queried
               // one at a time, and a fault from any finder ends the loop.
               Future<CompatibilityResult[]> futureCompatibilityResult =
                     new BlockingFuture<CompatibilityResult[]>();
               finder.findMatchingHub(hubs, profile, futureCompatibilityResult);
               final CompatibilityResult[] compatibilityResults = futureCompatibilityResult.get();
               allResults.addAll(Arrays.asList(compatibilityResults));
            }
         }
      } catch (RuntimeFault e) {
         // On any fault the results gathered so far are dropped and the future receives only the
         // fault.
         _log.error("Runtime exception occurred during compatibility check: ", e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
         return;
      } catch (Exception e) {
         _log.error("Exception occurred during compatibility check: ", e);
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
         return;
      }
      if (_log.isDebugEnabled()) {
         _log.debug("[checkCompatibility] Result: " + allResults);
      }
      // With no results the future is completed without a value instead of with an empty array.
      if (allResults.size() > 0) {
         future.set(allResults.toArray(new CompatibilityResult[allResults.size()]));
      } else {
         future.set();
      }
   }

   @Override
   public void checkCompatibilityWithSpec(final PlacementHub[] hubsToSearch,
         final CapabilityBasedProfileCreateSpec createSpec,
         final Future<CompatibilityResult[]> future) {
      try {
         // The create spec must be present, and its constraints must pass the policy service's
         // capability validation. Either failure completes the future with InvalidArgument and
         // stops here.
         PBMUtils.checkNullOrEmptyArgument(createSpec, "createSpec");
         PBMUtils.validateCapabilityProfile(createSpec.getConstraints(), this._policyService);
      } catch (InvalidArgument e) {
         _log.error("Invalid argument: ", e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
         return ;
      }

      if (_log.isDebugEnabled()) {
         _log.debug("[checkCompatibilityWithSpec] createSpec: " + createSpec);
         _log.debug("[checkCompatibilityWithSpec] hubsToSearch: " + Arrays.toString(hubsToSearch));
      }

      // Group hubsToSearch by hub type and query the hub finders registered for each type.
      HashMap<String, ArrayList<PlacementHub>> hubTypeMap = createHubTypeMap(hubsToSearch);

      final ArrayList<CompatibilityResult> allResults = new ArrayList<CompatibilityResult>();

      try {
         // The same per-type fan-out as checkCompatibility, except that each finder evaluates the
         // inline create spec instead of a stored profile id.
         for (Map.Entry<String, ArrayList<PlacementHub>> entry : hubTypeMap.entrySet()) {
            String hubType = entry.getKey();
            PlacementHub[] hubs = entry.getValue().toArray(new PlacementHub[0]);
            PlacementHubFinder.Info[] infos = this._regService.fetchPlacementHubFinders(hubType);
            // As in checkCompatibility, a hub type with no registered finder fails the whole call.
            if (infos == null) {
               String msg = "No PlacementHubFinder found for hubType: " + hubType;
               _log.error(msg);
               InvalidArgument fault = new InvalidArgument();
               fault.setMessage(msg);
               ExceptionUtil.setFutureException(fault, future, fault.getClass());
               return ;
            }

            for (PlacementHubFinder.Info info : infos) {
               PlacementHubFinder finder =
                     PBMUtils.retrieveManagedObject(new URI(info.getLocation()),
                           PlacementHubFinder.class, info.getFinder());
               Future<CompatibilityResult[]> futureCompatibilityResult =
                     new BlockingFuture<CompatibilityResult[]>();
               finder.findMatchingHubWithSpec(hubs, createSpec, futureCompatibilityResult);
               final CompatibilityResult[] compatibilityResults = futureCompatibilityResult.get();
               allResults.addAll(Arrays.asList(compatibilityResults));
            }
         }
      } catch (RuntimeFault e) {
         _log.error("Runtime exception occurred during compatibility check with specification: : ",
               e);
         ExceptionUtil.setFutureException(e, future, e.getClass());
         return;
      } catch (Exception e) {
         _log.error("Exception occurred during compatibility check with specification: ", e);
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
         return;
      }

      if (_log.isDebugEnabled()) {
         _log.debug("[checkCompatibility] Result: " + allResults);
      }
      if (allResults.size() > 0) {
         future.set(allResults.toArray(new CompatibilityResult[allResults.size()]));
      } else {
         future.set();
      }
   }

   @Override
   public void checkRequirements(final PlacementHub[] hubs, final ServerObjectRef entity,
         final Requirement[] reqs, final Future<CompatibilityResult[]> future) {
      // Times the whole requirement check, including the delegated compatibility check, and is
      // stopped in finally.
      SimpleTimeCounter counter = new SimpleTimeCounter
            (this.getClass().getName() + ": [checkRequirements]");

      _log.debug("checkRequirements invoked for, hubs:{}, requirements:{}, serverObjectRef:{}",
            hubs != null ? Arrays.asList(hubs) : null,
            reqs != null ? Arrays.asList(reqs) : null, entity);
      try {
         // Validate hubs array.
         PlacementHub[] hubsToSearch = hubs;
         // Null means search everywhere: every datastore and storage pod found by VcQuery is used.
         // An explicit empty array is rejected instead.
         if (hubsToSearch == null) {
            _log.info("Hubs passed is null, getting all hubs...");
            // Get all hubs.
            hubsToSearch = getAllHubs();
         } else if (hubsToSearch.length == 0) {
            InvalidArgument fault =
                  ExceptionUtil.createInvalidArgumentException(
                        "PlacementHub array cannot be empty", "PlacementHub");
            throw fault;
         }

         // Validate reqs array.
         if (reqs == null || reqs.length == 0) {
            // A null or empty requirement array is rejected before any hub is checked.
            InvalidArgument fault =
                  ExceptionUtil.createInvalidArgumentException(
                        "Must specify at least one requirement.", "Requirement");
            throw fault;
         }

         CapabilityConstraintsRequirement profileSpec = null;
         CapabilityProfileRequirement profile = null;
         CapacityRequirement capacityReq = null;
         // Each kind keeps only the last matching requirement, so duplicates of one kind are not
         // rejected; the checks below look only at which kinds are present.
         for (Requirement req : reqs) {
            if (req instanceof CapabilityProfileRequirement) {
               profile = (CapabilityProfileRequirement) req;
            }
            if (req instanceof CapabilityConstraintsRequirement) {
               profileSpec = (CapabilityConstraintsRequirement) req;
            }
            if (req instanceof CapacityRequirement) {
               capacityReq = (CapacityRequirement) req;
            }
         }

         // Any capacity requirement makes the whole request NotSupported, even when a profile or
         // constraints requirement is also present.
         if (capacityReq != null) {
            NotSupported fault = (NotSupported) ExceptionUtil.convertToFaultType(
                  new Exception("Capacity requirement is not supported."), NotSupported.class);
            throw fault;
         }
         // Exactly one of a profile requirement and a constraints requirement must be present;
         // both or neither gives InvalidArgument.
         if (profile != null && profileSpec != null) {
            InvalidArgument fault =
                  ExceptionUtil.createInvalidArgumentException(
                        "Requirement array cannot have both CapabilityProfileRequirement and CapabilityConstraintsRequirement",
                        "Requirement");
            throw fault;
         }
         if (profile == null && profileSpec == null) {
            InvalidArgument fault =
                  ExceptionUtil.createInvalidArgumentException(
                        "Requirement array doesn't have any CapabilityProfileRequirement or CapabilityConstraintsRequirement",
                        "Requirement");
            throw fault;
         }
         if (profile != null) {
            // The delegated check completes the caller's future itself, faults included, so this
            // method adds only the faults raised before it delegates.
            checkCompatibility(hubsToSearch, profile.getProfileId(), future);
         } else if (profileSpec == null) {
            return;
         } else {
            // Inline constraints are wrapped in a storage create spec, which
            // checkCompatibilityWithSpec then validates and evaluates.
            CapabilityBasedProfileCreateSpec spec = createSpec(profileSpec.constraints);
            checkCompatibilityWithSpec(hubsToSearch, spec, future);
         }
      } catch (InvalidArgument | NotSupported e) {
         // Argument and support faults are passed to the caller unchanged.
         _log.error("error occurred during checkRequirements", e);
         future.setException(e);
      } catch (Exception e) {
         Exception e1 = e;
         // An ExecutionException is unwrapped so the converted PBMFault describes the underlying
         // cause rather than the wrapper.
         if (e1 instanceof ExecutionException) {
            e1 = (Exception)e1.getCause();
         }
         _log.error("error occurred during checkRequirements", e1);
         PBMFault fault = (PBMFault) ExceptionUtil.convertToFaultType(e1, PBMFault.class);
         future.setException(fault);
      } finally {
         counter.stop();
      }
   }

   /**
    * Maps each requirement profile to the given datastores that queryMatchingHub finds compatible
    * with it; a profile compatible with none of them, or whose check fails, is left out.
    */
   @Override
   public void getProfileToCompatibleDatastores(PlacementHub[] datastores,
         Future<ProfileToDatastoreInfo[]> future) {
      List<ProfileToDatastoreInfo> result = new ArrayList<ProfileToDatastoreInfo>();
      try {
         // Only storage profiles in the requirement category are considered.
         ProfileManager profileManager = PbmLocalService.getInstance().getProfileManager();
         Future<ProfileId[]> profileIds = new BlockingFuture<ProfileId[]>();
         profileManager.queryProfile(new ResourceType(ResourceTypeEnum.STORAGE.name()),
               CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT.name(), profileIds);
         // No datastores means none is compatible: an empty array would search every hub.
         if (datastores != null && datastores.length > 0 && profileIds.get() != null) {
            Future<Profile[]> profiles = new BlockingFuture<Profile[]>();
            profileManager.retrieveContent(profileIds.get(), profiles);
            // Each profile is checked on its own against the same datastores; retrieveContent
            // loads the profiles for the ids fetched above.
            for (Profile profile : profiles.get()) {
               Future<PlacementHub[]> matchingHubs = new BlockingFuture<PlacementHub[]>();
               // queryMatchingHub completes this future before it returns, and the profile is
               // skipped when get returns null, as it does when no datastore matched.
               queryMatchingHub(datastores, profile.getProfileId(), matchingHubs);
               try {
                  if (matchingHubs.get() != null) {
                     ProfileToDatastoreInfo.ProfileInfo info =
                           new ProfileToDatastoreInfo.ProfileInfo();
                     info.setUniqueId(profile.getProfileId().getUniqueId());
                     info.setName(profile.getName());
                     ProfileToDatastoreInfo profileToDatastores = new ProfileToDatastoreInfo();
                     profileToDatastores.setProfile(info);
                     profileToDatastores.setDatastores(matchingHubs.get());
                     result.add(profileToDatastores);
                  }
               } catch (ExecutionException e) {
                  // A profile whose check failed is logged with its underlying cause and skipped,
                  // so one failing profile does not fail the whole mapping.
                  _log.warn("Profile {} not matched: {}", profile.getProfileId().getUniqueId(),
                        e.getCause().toString());
               }
            }
         }
         // Unless an exception was thrown, the future receives an array, which is empty when the
         // datastores were null or empty, when no profile ids were found, or when no profile
         // matched.
         future.set(result.toArray(new ProfileToDatastoreInfo[result.size()]));
      } catch (Exception e) {
         _log.error("Exception during getProfileToCompatibleDatastores: ", e);
         ExceptionUtil.setFutureException(e, future, PBMFault.class);
      }
   }

   /**
    * Builds a create spec from bare constraints so that constraint requirements can reuse
    * checkCompatibilityWithSpec; the name and description are fixed strings and the resource type
    * is storage.
    */
   public CapabilityBasedProfileCreateSpec
                     createSpec(final CapabilityConstraints constraints) {
      CapabilityBasedProfileCreateSpec profile = new CapabilityBasedProfileCreateSpec();
      profile.setConstraints(constraints);
      profile.setName("CREATE_SPEC");
      profile.setDescription("REQUIREMENT DESCRIPTION");
      profile.setResourceType(new ResourceType(ResourceTypeEnum.STORAGE.name()));
      return profile;
   }

   private PlacementHub[] getAllHubs() {
      // Collects every datastore and storage pod known to the profile processor's VcQuery, with
      // datastores first.
      VcQuery vcquery = StorageMain.getprofileProcessor().getVcQuery();
      ManagedObjectReference[] morefs = vcquery.getAllDatastores();
      List<PlacementHub> hubSet = new ArrayList<PlacementHub>();
      if (morefs != null && morefs.length > 0) {
         // Only the values of the map from convertMorefToHub are kept; a null or empty query
         // result adds nothing and is only logged.
         hubSet.addAll(PBMUtils.convertMorefToHub(morefs).values());
      } else {
         _log.warn("getAllDatastores returned null or empty datastores");
      }
      morefs = vcquery.getAllStoragePods();
      if (morefs != null && morefs.length > 0) {
         hubSet.addAll(PBMUtils.convertMorefToHub(morefs).values());
      } else {
         _log.trace("getAllStoragePods returned null or empty storage pods");
      }
      // The array may be empty when both queries find nothing; checkCompatibility then sends an
      // empty Datastore group to the datastore finders.
      return hubSet.toArray(new PlacementHub[hubSet.size()]);
   }
}

/*
 * Builds capacity reports per cluster and per storage profile by joining vCenter queries with the
 * PBM placement solver. retrieveProfileCapacityInfoForAllClusters reads each cluster's mounted
 * datastores and loads summaries for the union of their ids. For each cluster it turns those
 * datastore references into vAPI hubs, maps them through the shared Dozer mapper into PBM hubs and
 * waits on the solver's future for the profiles each datastore satisfies. Each profile returned
 * becomes one record whose totals sum the summaries of its compatible datastores. A solver failure
 * yields null, and that cluster is skipped with a warning.
 */
package com.vmware.pbm.vapi;

import com.github.dozermapper.core.Mapper;
import com.vmware.api.pbm.placement.DatastoreCapacityInfo;
import com.vmware.api.pbm.placement.PlacementHub;
import com.vmware.api.pbm.placement.ProfileCapacityInfoForCluster;
import com.vmware.pbm.vapi.dozer.DozerBeanMapperSingleton;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.placement.ProfileToDatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.DatastoreSummary;
import com.vmware.vim.storage.common.vc.VcQuery;
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Facade to {@link PlacementSolver}. Works with vAPI objects
 */
public class VapiPlacementSolverImpl {

   private static final Logger log =
         SPSLoggerFactory.getLogger(VapiPlacementSolverImpl.class);

   /**
    * PBM solver. Its methods deliver results through a Future argument, which this class reads
    * with get() right after each call.
    */
   private final PlacementSolver _placementSolver;
   /**
    * Supplies the datastore lists, per-cluster mounts, datastore summaries and the vCenter UUID
    * that is used to build global CIS ids.
    */
   private final VcQuery _vcQuery;

   public VapiPlacementSolverImpl(PlacementSolver _placementSolver,
         VcQuery vcQuery) {
      this._placementSolver = _placementSolver;
      this._vcQuery = vcQuery;
      
   }

   /**
    * Get profile to compatible datastores info
    *
    * @param datastores input placement hubs (datastores)
    * @return List of {@link ProfileToDatastoreInfo}
    */
   private List<ProfileToDatastoreInfo> fetchProfileToCompatibleDatastores(
         List<PlacementHub> datastores) {

      // Stays null when the solver call throws or returns nothing, so callers must treat null as
      // "no data" rather than expecting an empty list.
      List<ProfileToDatastoreInfo> resultProfToDsInfo = null;

      // Prepare future for profile to compatible datastores info
      Future<ProfileToDatastoreInfo[]> profToDsInfoFuture =
            new BlockingFuture<>();
      List<com.vmware.vim.binding.pbm.placement.PlacementHub> _placementHubs =
            new ArrayList<>();
      /*
       * Convert PlacementHub object from vAPI domain to PBM domain for calling
       * PlacementSolver
       */
      Mapper dozerMapper = DozerBeanMapperSingleton.getInstance();
      // Maps each vAPI hub into the PBM binding type in input order, so the array handed to the
      // solver lines up with the datastores passed in.
      for (PlacementHub datastore : datastores) {
         com.vmware.vim.binding.pbm.placement.PlacementHub _placementHub =
               dozerMapper.map(datastore,
                     com.vmware.vim.binding.pbm.placement.PlacementHub.class);
         _placementHubs.add(_placementHub);
      }

      // The solver fills the future instead of returning a value; the result is read by get()
      // below.
      _placementSolver.getProfileToCompatibleDatastores(
            _placementHubs
                  .stream()
                  .toArray(
                        com.vmware.vim.binding.pbm.placement.PlacementHub[]::new),
            profToDsInfoFuture);
      ProfileToDatastoreInfo[] retrievedProfToDsInfo = null;

      // Extract future for profile to compatible datastore info
      try {
         // Any exception from get() is logged and swallowed, which leaves retrievedProfToDsInfo
         // null, so the method returns null.
         retrievedProfToDsInfo = profToDsInfoFuture.get();
      } catch (RuntimeException | InterruptedException | ExecutionException e) {
         log.error("[fetchProfileToCompatibleDatastores] Exception occurred while fetching"
               + " profile to compatible datastore info", e);
      }

      // An empty array is handled the same way as a failure: both produce null, not an empty list.
      if (retrievedProfToDsInfo == null || retrievedProfToDsInfo.length == 0) {
         log.warn("[fetchStorageCompatibilityInfo] Profile to compatible"
               + " datastore info not found");
      } else {
         resultProfToDsInfo =
               Arrays.asList(retrievedProfToDsInfo).stream()
                     .collect(Collectors.toList());
      }

      return resultProfToDsInfo;
   }

   /**
    * The reference value becomes the hub id and the reference type becomes the hub type. For
    * example, type "Datastore" with value "ds-12" gives hubId "ds-12".
    */
   private List<PlacementHub> convertMorefToPlacementHub(
         List<ManagedObjectReference> dsMorefs) {
      List<PlacementHub> hubs = new ArrayList<>();
      dsMorefs.stream().forEach(e -> {
         PlacementHub hub = new PlacementHub();
         hub.setHubId(e.getValue());
         hub.setHubType(e.getType());
         hubs.add(hub);
      });

      return hubs;
   }

   /**
    * Reverses convertMorefToPlacementHub so a hub can be passed to CisIdConverter, which takes a
    * reference.
    */
   private ManagedObjectReference convertPlacementHubToMoref(PlacementHub hub) {
      ManagedObjectReference dsMoref = new ManagedObjectReference();
      dsMoref.setType(hub.getHubType());
      dsMoref.setValue(hub.getHubId());

      return dsMoref;
   }

   /**
    * Wraps every datastore known to the query layer as a vAPI hub, using the same field mapping.
    */
   private List<PlacementHub> retreiveAllPlacementHubs() {
      ManagedObjectReference[] allDatastores = _vcQuery.getAllDatastores();
      List<PlacementHub> allDsHubs =
            convertMorefToPlacementHub(Arrays.asList(allDatastores));

      return allDsHubs;
   }

   /**
    * Returns one ProfileCapacityInfoForCluster per (cluster, compatible profile) pair. The result
    * is an empty list when the cluster map or the summaries are null.
    */
   public List<ProfileCapacityInfoForCluster> retrieveProfileCapacityInfoForAllClusters() {
      List<ProfileCapacityInfoForCluster> profCapInfoForclusters =
            new ArrayList<>();
      Map<ManagedObjectReference, List<ManagedObjectReference>> clusterToDatastores =
            null;
      Map<String, DatastoreSummary> dsSummary = null;

      // Maps each cluster reference to the datastores mounted on it.
      clusterToDatastores = _vcQuery.fetchMountedDSforAllClusters();

      if (clusterToDatastores != null) {
         // Collects datastore id strings across all clusters so summaries are fetched in one call.
         // A datastore mounted on two clusters is requested once.
         Set<String> allDatastores = new HashSet<String>();
         for (Map.Entry<ManagedObjectReference, List<ManagedObjectReference>> entry : clusterToDatastores
               .entrySet()) {
            allDatastores.addAll(entry.getValue().stream()
                  .map(e -> e.getValue()).collect(Collectors.toSet()));
         }

         dsSummary = _vcQuery.getDatastoreSummary(allDatastores);
      } 

      // Both maps are needed; if summaries could not be loaded, no records are produced.
      if (clusterToDatastores != null && dsSummary != null) {
         String vcUuid = _vcQuery.getVcUuid();
         Mapper dozerMapper = null;
         String clusterId = null;
         String profileId = null;

             dozerMapper = DozerBeanMapperSingleton.getInstance();
             for (Map.Entry<ManagedObjectReference, List<ManagedObjectReference>> entry : clusterToDatastores
                   .entrySet()) {

                // One solver call per cluster, limited to that cluster's mounted datastores, so
                // each profile is matched only against storage that the cluster can reach.
                List<ProfileToDatastoreInfo> profToDSInfos =
                      fetchProfileToCompatibleDatastores(convertMorefToPlacementHub(entry
                            .getValue()));
                if (profToDSInfos != null) {
                   for (ProfileToDatastoreInfo profToDSInfo : profToDSInfos) {
                      ProfileCapacityInfoForCluster profCapInfoCluster =
                            new ProfileCapacityInfoForCluster();
                      // Recomputed for each profile, but the value depends only on the cluster, so
                      // it is the same for every profile of one cluster.
                      clusterId =
                            CisIdConverter.toGlobalCisId(entry.getKey(),
                                  vcUuid);
                      profileId = profToDSInfo.getProfile().getUniqueId();
                      // Composite key joining both ids with a colon. For example, cluster id "c1"
                      // and profile "p1" give "c1:p1".
                      profCapInfoCluster.setClusterIdToProfileId(clusterId
                            + ":" + profileId);
                      profCapInfoCluster.setClusterId(clusterId);
                      profCapInfoCluster.setProfileId(profileId);
                      profCapInfoCluster.setProfileName(profToDSInfo
                            .getProfile().getName());
                      long totalCapacity = 0;
                      long freeCapacity = 0;
                      List<DatastoreCapacityInfo> dsCapacityInfos =
                            new ArrayList<>();
                      String hubId = null;

                      for (com.vmware.vim.binding.pbm.placement.PlacementHub placementHub : profToDSInfo
                            .getDatastores()) {
                         // Null hubs in the solver reply are skipped and add nothing to the
                         // totals.
                         if (placementHub != null) {

                            // Maps the PBM hub back to vAPI form so its id can serve as the key
                            // into dsSummary, which is keyed by the reference values collected
                            // above.
                            PlacementHub _placementHub =
                                  dozerMapper
                                        .map(placementHub, PlacementHub.class);
                            hubId = _placementHub.getHubId();
                            // Totals accumulate across the profile's datastores. For example,
                            // capacities 100 and 50 with free space 40 and 10 give a total of 150
                            // and free space of 50.
                            totalCapacity += dsSummary.get(hubId).getCapacity();
                            freeCapacity +=
                                  dsSummary.get(hubId).getFreeSpace();
                            DatastoreCapacityInfo dsCapacityInfo =
                                  new DatastoreCapacityInfo();
                            // Each datastore is reported under its global CIS id, built from the
                            // hub's type and id plus the vCenter UUID.
                            dsCapacityInfo.setDatastore(CisIdConverter
                                  .toGlobalCisId(
                                        convertPlacementHubToMoref(_placementHub),
                                        vcUuid));
                            dsCapacityInfo.setName(dsSummary.get(hubId)
                                  .getDsName());
                            dsCapacityInfo.setType(dsSummary.get(hubId)
                                  .getDsType());
                            dsCapacityInfo.setTotalCapacity(dsSummary.get(hubId)
                                  .getCapacity());
                            dsCapacityInfo.setTotalFreeCapacity(dsSummary
                                  .get(hubId).getFreeSpace());
                            dsCapacityInfos.add(dsCapacityInfo);

                         }
                      }

                      // Totals are set after the loop; a profile with no non-null hubs gets 0 and
                      // an empty datastore list.
                      profCapInfoCluster.setTotalCapacity(totalCapacity);
                      profCapInfoCluster.setTotalFreeCapacity(freeCapacity);
                      profCapInfoCluster.setDatastores(dsCapacityInfos);
                      profCapInfoForclusters.add(profCapInfoCluster);
                   }
                } else {

                   // A cluster with no solver data produces no records, and processing continues
                   // with the next cluster.
                   log.warn("[retrieveProfileCapacityInfoForAllClusters] Profile to compatible datastore"
                         + " info not retrieved for cluster: {}",
                         entry.getKey().getValue());
                }
             }
      }

      return profCapInfoForclusters;
   }
}

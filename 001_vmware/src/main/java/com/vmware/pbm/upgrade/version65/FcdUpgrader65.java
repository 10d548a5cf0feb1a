package com.vmware.pbm.upgrade.version65;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.pbm.persist.model.FcdProfileAssociation;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.upgrade.UpgradeBeanProvider;
import com.vmware.pbm.util.ServerObjectRefUtils;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.sps.upgrade.fault.SourceDataException;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.data.VmDiskPair;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * FcdUpgrader65 upgrades stand alone and VM-attached FCDs data to the FCD store.
 */
public class FcdUpgrader65 extends VersionUpgrader65 {

   private static final Logger log = SPSLoggerFactory.getLogger(FcdUpgrader65.class);

   private FcdManager fcdManager;
   private VcQuery vcQuery;

   public FcdUpgrader65(UpgradeBeanProvider upgradeBeanProvider) {
      super(upgradeBeanProvider);
      fcdManager = this.upgradeBeanProvider.getFcdManager();
      vcQuery = this.upgradeBeanProvider.getVcQuery();
   }

   @Override
   public void upgrade() throws SourceDataException, DestinationDataException {
      if (!Features.isEnabled("FCD_SPBM_Policy")) {
         log.info("FCD_SPBM_Policy switch is not enabled. "
               + "Returning without any FCD related upgrade.");
         return;
      }

      // Any failure, including the Preconditions checks that throw IllegalArgumentException, is
      // reported as a destination fault so the caller sees one fault type.
      try {
         upgradeFcdData();
      } catch (Exception e) {
         log.error("FCD upgrade failed.", e);
         throw new DestinationDataException(e);
      }
   }

   /**
    * Upgrade FCD data to the FCD data store.
    * 
    * @throws Exception
    */
   private void upgradeFcdData() throws Exception {
      Map<String, ProfileId> fcdToProfileId = new HashMap<String, ProfileId>();
      Map<String, ManagedObjectReference> fcdToDatastore = new HashMap<String, ManagedObjectReference>();
      Map<String, Set<VmDiskPair>> fcdToVmDiskPairs = new HashMap<String, Set<VmDiskPair>>();

      readFcdData(fcdToProfileId, fcdToDatastore, fcdToVmDiskPairs);
      // readFcdData leaves this map empty both when no associations exist and when every FCD was
      // stale; nothing is written in either case.
      if (fcdToProfileId.isEmpty()) {
         return;
      }

      // Persist the FCD data, and delete disk data for FCD backed disks. Disk data should only be deleted
      // if and only if FCD data is persisted to the data store successfully.
      Collection<String> diskKeys = persistFcdData(fcdToProfileId, fcdToDatastore, fcdToVmDiskPairs);
      // Runs only after persistFcdData returns; an exception there skips this, so disk rows are
      // kept whenever FCD data was not stored.
      deleteFcdBackedDiskData(diskKeys);

      // Delete old FCD profile association data.
      deleteOldFcdProfileAssociationData(fcdToProfileId.keySet());
   }

   /**
    * Delete old fcd profile association data
    * @param entityKeys fcd ids
    */
   private void deleteOldFcdProfileAssociationData(Set<String> entityKeys) {
      destinationWriter.deleteFcdProfileAssociations(entityKeys);
   } 

   /**
    * Read list of FCD, associated datastore and VM to disk mapping for processing.
    * 
    * @param fcdToProfileId
    * @param fcdToDatastore
    * @param fcdToVmDiskPairs
    * @throws Exception
    */
   private void readFcdData(Map<String, ProfileId> fcdToProfileId,
         Map<String, ManagedObjectReference> fcdToDatastore, Map<String,
         Set<VmDiskPair>> fcdToVmDiskPairs) throws Exception {

      fcdToProfileId.putAll(getFcdToProfile());
      if (fcdToProfileId.isEmpty()) {
         log.info("No FCDs and their associated profiles found. "
               + "Returning without any FCD related upgrade.");
         return;
      }

      log.info("{} FCD-ProfileId associations found.", fcdToProfileId.size());
      // Any datastore that fails the query aborts the whole upgrade instead of treating its FCDs
      // as stale and dropping their associations.
      Map<ManagedObjectReference, Exception> datastoreWithError = new HashMap<ManagedObjectReference, Exception>();
      Map<ManagedObjectReference, Collection<String>> datastoreToFcds = vcQuery
            .getFcdsForAllDatastores(datastoreWithError);
      Preconditions.checkArgument(datastoreWithError.isEmpty(),
            "Failed to query FCDs for all datastores %s", datastoreWithError.toString());
      // If one FCD id were reported on two datastores, the last one iterated wins.
      fcdToDatastore.putAll(getFcdToDatastore(datastoreToFcds));
      log.info("Total {} FCDs found on {} datastores.", fcdToDatastore.size(), datastoreToFcds.size());

      // After this call both maps hold exactly the same FCD ids, which createFcdInfo relies on to
      // find a datastore for every id.
      removeStaleAndRetainValidFcd(fcdToProfileId, fcdToDatastore);
      if (fcdToProfileId.isEmpty()) {
         log.info("No FCDs left to process, after stale FCD removal. "
               + "Returning without any FCD related upgrade.");
         return;
      }
      log.info("Processing {} FCDs for SPBM upgrade.", fcdToProfileId.size());

      Map<String, Exception> fcdWithError = new HashMap<String, Exception>();
      // Only the retained FCDs are queried; FCDs with no attached VM disk have no entry here and
      // are handled as stand-alone later.
      fcdToVmDiskPairs.putAll(vcQuery.getVmDiskPairForFcd(fcdToDatastore, fcdWithError));
      Preconditions.checkArgument(fcdWithError.isEmpty(),
            "Failed to query VmDiskPair for FCDs %s", fcdWithError.toString());

      log.info("Found VmDiskPair instances for {} FCDs, out of {}.",
            fcdToVmDiskPairs.size(), fcdToProfileId.size());
   }

   /**
    * Get FCD to profile id mapping.
    *
    * @return FCD to Profile map
    */
   private Map<String, ProfileId> getFcdToProfile() {
      // A later association for the same FCD uuid overwrites an earlier one.
      List<VersionedObject<FcdProfileAssociation>> versionedObj = sourceReader
            .getAllFcdProfileAssociations();
      if (versionedObj == null || versionedObj.isEmpty()) {
         return Collections.emptyMap();
      }

      Map<String, ProfileId> fcdToProfileId = new HashMap<String, ProfileId>(versionedObj.size());
      for (VersionedObject<FcdProfileAssociation> obj: versionedObj) {
         FcdProfileAssociation association = obj.getValue();
         fcdToProfileId.put(association.getFcdUuid().toString(), association.getProfileId());
      }

      return fcdToProfileId;
    }

   /**
    * Get FCD to datastore mapping.
    *
    * @param datastoreToFcds
    * @return fcd to datastore map
    */
   private Map<String, ManagedObjectReference> getFcdToDatastore(
         Map<ManagedObjectReference, Collection<String>> datastoreToFcds) {
      Map<String, ManagedObjectReference> fcdToDatastore = new HashMap<String, ManagedObjectReference>();
      for (Map.Entry<ManagedObjectReference, Collection<String>> entry : datastoreToFcds.entrySet()) {
         Collection<String> fcdIds = entry.getValue();
         ManagedObjectReference datastore = entry.getKey();
         for (String fcdId : fcdIds) {
            fcdToDatastore.put(fcdId, datastore);
         }
      }
      return fcdToDatastore;
   }

   /**
    * Remove stale FCD entries. A stale FCD has a profile association but was
    * not found on any datastore. Only FCDs present in both maps are retained.
    *
    * @param fcdToProfileId
    * @param fcdToDatastore
    */
   private void removeStaleAndRetainValidFcd(Map<String, ProfileId> fcdToProfileId,
         Map<String, ManagedObjectReference> fcdToDatastore) {
      // Removal goes through the iterator so the key set can shrink while it is being iterated.
      for (Iterator<String> itr = fcdToProfileId.keySet().iterator(); 
           itr.hasNext();) {
         String fcdId = itr.next();
         if (!fcdToDatastore.containsKey(fcdId)) {
            itr.remove();
         }
      }

      for (Iterator<String> itr = fcdToDatastore.keySet().iterator(); 
            itr.hasNext();) {
         String fcdId = itr.next();

         if (!fcdToProfileId.containsKey(fcdId)) {
            itr.remove();
         }
      }
   }

   /**
    * Persist FCD data to the data store.
    *
    * @param fcdToProfile
    * @param fcdToDatastore
    * @param fcdToVmDiskPairs
    * @return The entity keys for any disks that were backed by an FCD
    * @throws Exception
    */
   private Collection<String> persistFcdData(Map<String, ProfileId> fcdToProfile,
         Map<String, ManagedObjectReference> fcdToDatastore,
         Map<String, Set<VmDiskPair>> fcdToVmDiskPairs) throws Exception {
      // Query disk association data for all entity keys in advance, and store all
      // in a Map for faster access.
      Set<String> diskEntityKeys = getDiskEntityKeys(fcdToVmDiskPairs.values());
      // Disk associations are read from the source store before any write, so deleting disk rows
      // afterwards cannot affect what is copied.
      Map<String, EntityAssociationData> diskAssociations = getEntityAssociationData(diskEntityKeys);

      Collection<String> fcdIds = fcdToProfile.keySet();
      String serverUuid = vcQuery.getVcUuid();
      Collection<FcdInfo> fcdInfos = createFcdInfo(fcdIds, fcdToDatastore);
      Collection<EntityAssociationData> fcdAssociations = createEntityAssociationData(fcdIds,
            fcdToProfile, fcdToVmDiskPairs, diskAssociations, serverUuid);
      // FCD records are created before their associations are inserted; a failure in either
      // propagates and prevents disk-row deletion.
      fcdManager.create(fcdInfos);
      destinationWriter.insertEntityAssociationData(fcdAssociations);
      // Return the entity keys associated with any disks that were backed by an FCD
      return diskEntityKeys;
   }

   /**
    * Create FCD info list.
    *
    * @param fcdIds
    * @param fcdToDatastore
    * @return FCD info list
    */
   private Collection<FcdInfo> createFcdInfo(Collection<String> fcdIds,
         Map<String, ManagedObjectReference> fcdToDatastore) {
      Set<ManagedObjectReference> datastoreNotFound = new HashSet<ManagedObjectReference>();
      BiMap<ManagedObjectReference, String> datastoreMoRefToUrl = vcQuery.
            getDatastoreUrl(fcdToDatastore.values(), datastoreNotFound);
      // Every datastore must resolve to a URL; otherwise an FcdInfo would be built with a null
      // URL.
      Preconditions.checkArgument(datastoreNotFound.isEmpty(),
            "Failed to query datastore URL for %s.", datastoreNotFound);

      Collection<FcdInfo> fcdInfos = new ArrayList<FcdInfo>(fcdIds.size());
      for (String fcdId : fcdIds) {
         String datastoreUrl = datastoreMoRefToUrl.get(fcdToDatastore.get(fcdId));
         FcdInfo.FcdInfoBuilder fcdBuilder = new FcdInfo.FcdInfoBuilder(fcdId, datastoreUrl);
         fcdInfos.add(fcdBuilder.build());
      }
      return fcdInfos;
   }

   /**
    * Create entity association list.
    *
    * @param fcdIds
    * @param fcdToProfile
    * @param fcdToVmDiskPairs
    * @param diskAssociations
    * @param serverUuid
    * @return entity association data for the FCDs that have a policy
    */
   private Collection<EntityAssociationData> createEntityAssociationData(Collection<String> fcdIds,
         Map<String, ProfileId> fcdToProfile,
         Map<String, Set<VmDiskPair>> fcdToVmDiskPairs,
         Map<String, EntityAssociationData> diskAssociations,
         String serverUuid) {

      Collection<EntityAssociationData> fcdAssociations = new ArrayList<EntityAssociationData>();
      for (String fcdId : fcdIds) {
         ProfileId profileId = fcdToProfile.get(fcdId);
         Set<VmDiskPair> diskPairs = fcdToVmDiskPairs.get(fcdId);
         ServerObjectRef fcdSor = ServerObjectRefUtils.getServerObjectRef(fcdId,
               ServerObjectRef.ObjectType.virtualDiskUUID.name(), serverUuid);

         // For an attached FCD, the default-policy and auto-rg flags come from the first attached
         // disk that has an association; the FCD's own profile id is still used. Set iteration
         // order decides which disk is first.
         EntityAssociationData association = null;
         if (diskPairs != null) {
            for (VmDiskPair vmDiskPair : diskPairs) {
               String diskEntityKey = ServerObjectRefUtils.
                     getDiskEntityKey(vmDiskPair.getVmId(), vmDiskPair.getDiskKey());

               EntityAssociationData diskAssociation = diskAssociations.get(diskEntityKey);
               if (diskAssociation != null) {
                  association = new EntityAssociationData(fcdSor, profileId,
                        diskAssociation.isDefaulPolicy(), diskAssociation.isAutoRg());

                  log.info("Created EntityAssociationData for VM attached FCD {} with profileId {}",
                        fcdId, profileId);
                  break;
               } else {
                  log.info("No EntityAssociationData found for FCD backed disk {}.", diskEntityKey);
               }
            }

            // An attached FCD with no disk association is skipped even if it has a profile id of
            // its own.
            if (association == null) {
               log.info("Not creating EntityAssociationData for VM attached FCD {} since no policy is configured",
                     fcdId);
               continue;
            }
         } else {
            if (profileId == null) {
               log.info("Not creating EntityAssociationData for stand-alone FCD {} since no policy is configured",
                     fcdId);
               continue;
            }

            // A stand-alone FCD has no disk to copy flags from, so both flags are false.
            association = new EntityAssociationData(fcdSor, profileId, false, false);
            log.info("Created EntityAssociationData for stand-alone FCD {} with profileId {}",
                  fcdId, profileId);
         }
         fcdAssociations.add(association);
      }

      return fcdAssociations;
   }

   /**
    * Get disk entity keys from the list of vm disk pair instances per FCD.
    * 
    * @param vmDiskPairs
    * @return disk entity key collection 
    */
   private Set<String> getDiskEntityKeys(Collection<Set<VmDiskPair>> vmDiskPairs) {
      Set<String> diskEntityKeys = new HashSet<String>();
      for (Set<VmDiskPair> vmDiskPairSet: vmDiskPairs) {
         diskEntityKeys.addAll(getDiskEntityKeys(vmDiskPairSet));
      }
      return diskEntityKeys;
   }

   /**
    * Get disk entity keys from the list of vm disk pair instances.
    * 
    * @param vmDiskPairs
    * @return disk entity key collection
    */
   private Set<String> getDiskEntityKeys(Set<VmDiskPair> vmDiskPairs) {
      Set<String> diskEntityKeys = new HashSet<String>();
      // Guards a null set inside the map values; an empty set is returned instead.
      if (vmDiskPairs == null) {
         return diskEntityKeys;
      }

      for (VmDiskPair vmDiskPair : vmDiskPairs) {
         diskEntityKeys.add(ServerObjectRefUtils.
               getDiskEntityKey(vmDiskPair.getVmId(), vmDiskPair.getDiskKey()));
      }
      return diskEntityKeys;
   }


   /**
    * Gets entity association data from source store for all entities in entity key collection.
    *
    * @param entityKeys
    * @return map of entity association data indexed by entity key.
    */
   private Map<String, EntityAssociationData> getEntityAssociationData(Collection<String> entityKeys) {
      Collection<EntityAssociationData> associations = sourceReader.getEntityAssociationData(entityKeys);
      Map<String, EntityAssociationData> associationsMap = new HashMap<String, EntityAssociationData>(associations.size());
      for (EntityAssociationData association : associations) {
         // Keyed by entity key so lookups match the keys built by getDiskEntityKey; a duplicate
         // key keeps the last association.
         associationsMap.put(association.getEntity().getKey(), association);
      }
      return associationsMap;
   }


   /**
    * Delete only those disk entries which are associated with FCDs since only the
    * profile, for the fcd backed disk, needs to be managed using FcdManager.
    *
    * @param diskKeys keys for disks that were backed by an FCD
    */
   private void deleteFcdBackedDiskData(Collection<String> diskKeys) {
      destinationWriter.deleteEntityAssociationData(diskKeys);
   }
}

/*
 * Bridges two sources of FCD data: the live FCD ids found by scanning every datastore through an
 * admin VStorageObjectManager stub, and the FcdProfileAssociation records held by the
 * PersistenceManager. Reads turn the stored records into a UUID-to-ProfileId map, a single lookup,
 * or the list of FCDs whose profile unique id matches a given one. Writes insert records, either
 * with a null profile for each newly attached FCD or with a non-null profile taken from a map.
 * Deletes first look up each stored record by id and then remove the found ones in batches of
 * deleteBatchSize.
 */
package com.vmware.pbm.fcd.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.vmware.pbm.fcd.FcdHelper;
import com.vmware.pbm.persist.model.FcdProfileAssociation;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.util.Properties;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.util.VpxdSSOConnection;
import com.vmware.vim.storage.common.util.VpxdSSOConnectionFactory;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FcdHelperImpl implements FcdHelper {
   private static final Logger logger = LoggerFactory.getLogger(FcdHelperImpl.class);
   
   private final PersistenceManager persistenceManager;
   private final VcQuery vcQuery;
   /**
    * Number of records per persistenceManager.delete call. Lists.partition throws
    * IllegalArgumentException unless this is positive, so zero or a negative value makes every
    * delete with a non-empty id list fail, even when no records are found.
    */
   private final int deleteBatchSize;
   
   public FcdHelperImpl(PersistenceManager persistenceManager, VcQuery vcQuery,
                        int deleteBatchSize) {
      // Only the two collaborators are checked; deleteBatchSize is taken as given.
      Preconditions.checkArgument(persistenceManager != null && vcQuery != null,
                                  "persistenceManager or vcQuery cannot be null");
      this.persistenceManager = persistenceManager;
      this.vcQuery = vcQuery;
      this.deleteBatchSize = deleteBatchSize;
   }
   
   public static FcdHelperImpl create(PersistenceManager persistenceManager, VcQuery vcQuery) {
      Properties properties = Properties.getInstance();
      // 50 is the default passed to getIntProperty for the pbm.deleteKvBatchSize key.
      int deleteBatchSize = properties.getIntProperty("pbm.deleteKvBatchSize", 50);
      return new FcdHelperImpl(persistenceManager, vcQuery, deleteBatchSize);
   }
   
   @Override
   public List<UUID> getAllFcdsInVc() {
      ManagedObjectReference[] datastores = vcQuery.getAllDatastores();
      // With no datastores the scan returns an empty list without opening the admin SSO connection
      // at all.
      if (ArrayUtils.isEmpty(datastores)) {
         return Collections.emptyList();
      }
      // The connection and the stub built from it are created once per scan and reused for every
      // datastore.
      VpxdSSOConnection adminCxn = VpxdSSOConnectionFactory.getAdminSSOConnection();
      ManagedObjectReference vStorageObjectManagerRef =
         adminCxn.getService().getContent().getVStorageObjectManager();
      VStorageObjectManager vStorageObjectManager =
         adminCxn.createStub(VStorageObjectManager.class, vStorageObjectManagerRef);
      
      List<UUID> fcdIds = new ArrayList<UUID>();
      for (ManagedObjectReference datastore : datastores) {
         // A failure on one datastore is logged and fails the whole scan, so a partial result is
         // never returned.
         try {
            ID[] dsFcdIds = vStorageObjectManager.listVStorageObject(datastore);
            if (!ArrayUtils.isEmpty(dsFcdIds)) {
               for (ID fcdId : dsFcdIds) {
                  // UUID.fromString throws on an id that is not in UUID form, and that fails the
                  // whole scan.
                  fcdIds.add(UUID.fromString(fcdId.getId()));
               }
            }
         } catch (Exception e) {
            logger.error("Error in looking up FCDs in datastore {}", datastore.getValue(), e);
            throw new IllegalStateException(
               "Error in looking up FCDs in datastore " + datastore.getValue(), e);
         }
      }
      logger.debug("{} FCDs present", fcdIds.size());
      return fcdIds;
   }

   @Override
   public Map<UUID, ProfileId> getAllProfileAssociations() {
      List<VersionedObject<FcdProfileAssociation>> assocVos =
         persistenceManager.getAllFcdProfileAssociations();
      logger.debug("Found {} FCDs", assocVos.size());
      
      return getAsMap(assocVos);
   }
   
   /**
    * Initial capacity equals the record count and the load factor is 1.0, so filling the map never
    * triggers a resize. A later record with the same FCD UUID overwrites an earlier one, and a
    * record with no profile becomes a null value.
    */
   private Map<UUID, ProfileId> getAsMap(List<VersionedObject<FcdProfileAssociation>> assocVos) {
      Map<UUID, ProfileId> assocMap = new HashMap<UUID, ProfileId>(assocVos.size(), 1.0f);
      for (VersionedObject<FcdProfileAssociation>assocVo : assocVos) {
         FcdProfileAssociation assoc = assocVo.getValue();
         assocMap.put(assoc.getFcdUuid(), assoc.getProfileId());
      }
      return assocMap;
   }
   
   @Override
   public ProfileId getAssociatedProfile(UUID fcdId) {
      Preconditions.checkArgument(fcdId != null, "fcdId cannot be null");
      VersionedObject<FcdProfileAssociation> profileIdVo =
         persistenceManager.getFcdProfileAssociation(fcdId);
      // A missing record and a record whose profile is null both yield null, so callers cannot
      // tell the two apart from the result.
      if (profileIdVo != null) {
         return profileIdVo.getValue().getProfileId();
      }
      logger.debug("FcdProfileAssociation record not found for {}", fcdId);
      return null;
   }
   
   @Override
   public void addNewFcdProfileAssociations(List<UUID> attachedFcds) {
      Preconditions.checkArgument(attachedFcds != null, "attachedFcds cannot be null");
      logger.debug("Adding {} new FCD to null ProfileId associations", attachedFcds.size());
      List<FcdProfileAssociation> assocList =
         new ArrayList<FcdProfileAssociation>(attachedFcds.size());
      for (UUID fcdId: attachedFcds) {
         // Records stored with a null profile are skipped by getAssociatedFcds, which matches only
         // non-null profiles.
         assocList.add(new FcdProfileAssociation(fcdId, null));
      }
      persistenceManager.insertFcdProfileAssociations(assocList);
   }
   
   @Override
   public void setFcdProfileAssociations(Map<UUID, ProfileId> assocMap) {
      Preconditions.checkArgument(assocMap != null, "assocMap cannot be null");
      logger.debug("Updating the map of {} FCD to ProfileId associations", assocMap.size());
      List<FcdProfileAssociation> assocList =
         new ArrayList<FcdProfileAssociation>(assocMap.size());
      
      for (Map.Entry<UUID, ProfileId> assocEntry : assocMap.entrySet()) {
         ProfileId profileId = assocEntry.getValue();
         // A null profile throws before anything is written, because the insert happens only after
         // the whole map has been checked.
         Preconditions.checkArgument(profileId != null, "profileId cannot be null");
         assocList.add(new FcdProfileAssociation(assocEntry.getKey(), profileId));
      }
      persistenceManager.insertFcdProfileAssociations(assocList);
   }
   
   @Override
   public void deleteProfileAssociations(List<UUID> fcdIds) {
      // Null and empty lists are both no-ops.
      if (fcdIds == null) {
         return;
      }
      if (fcdIds.isEmpty()) {
         return;
      }
      List<VersionedObject<? extends Serializable>> assocVos =
         new ArrayList<VersionedObject<? extends Serializable>>(fcdIds.size());
      // One persistence read per id; ids with no stored record are logged and skipped rather than
      // failing the delete.
      for (UUID fcdId: fcdIds) {
         VersionedObject<FcdProfileAssociation> assocVo =
            persistenceManager.getFcdProfileAssociation(fcdId);
         if (assocVo != null) {
            assocVos.add(assocVo);
         } else {
            logger.warn("Could not find FcdProfileAssociation for {}", fcdId);
         }
      }
      
      // For example, 120 found records with a batch size of 50 give batches of 50, 50 and 20, so
      // three delete calls. An exception in one call stops the loop, so the later batches are not
      // deleted.
      List<List<VersionedObject<? extends Serializable>>> batches =
         Lists.partition(assocVos, deleteBatchSize);
      for (List<VersionedObject<? extends Serializable>> batch : batches) {
         persistenceManager.delete(batch);  
      }
      // The count is of records found, which can be fewer than the ids requested.
      logger.debug("Deleted {} FcdProfileAssociations", assocVos.size());
   }
   
   @Override
   public List<UUID> getAssociatedFcds(ProfileId profileId) {
      Preconditions.checkArgument(profileId != null, "profileId cannot be null");
      // Every call reads all stored records and filters them in memory.
      List<VersionedObject<FcdProfileAssociation>> fcdProfileAssociations =
         persistenceManager.getAllFcdProfileAssociations();
      if (fcdProfileAssociations.isEmpty()) {
         return Collections.emptyList();
      }
      List<UUID> fcdIds = new ArrayList<UUID>();
      for (VersionedObject<FcdProfileAssociation> assocVo : fcdProfileAssociations) {
         ProfileId fcdProfileId = assocVo.getValue().getProfileId();
         // Profiles are compared by unique id, not by ProfileId equality, and records with no
         // profile never match.
         if (fcdProfileId != null && profileId.getUniqueId().equals(fcdProfileId.getUniqueId())) {
            fcdIds.add(assocVo.getValue().getFcdUuid());
         }
      }
      return fcdIds;
   }
}

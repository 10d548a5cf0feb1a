/*
 * Maps virtual disks and FCD ids to stored FcdInfo records, each an FCD id plus a datastore URL,
 * by combining two collaborators. vcQuery answers live questions: which FCD id a disk has, which
 * datastore holds a disk, and which VM disks use an FCD. persistenceManager reads and writes the
 * stored records. Lookups by disk first ask vcQuery for the FCD id and then read the record, while
 * lookups by FCD id read the record first and then ask vcQuery using its datastore URL.
 * getAndCreate joins both paths by creating a missing record from the datastore VC reports, and
 * the class holds no state beyond the two injected collaborators.
 */
package com.vmware.pbm.fcd.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.util.FcdUtils;
import com.vmware.pbm.util.ServerObjectRefUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.data.VmDiskPair;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FcdManagerImpl implements FcdManager {

   private static final Logger log = SPSLoggerFactory.getLogger(FcdManagerImpl.class);

   private PersistenceManager persistenceManager;
   private VcQuery vcQuery;

   @Autowired
   public FcdManagerImpl(PersistenceManager persistenceManager,
         VcQuery vcQuery) {
      this.persistenceManager = persistenceManager;
      this.vcQuery = vcQuery;
   }

   @Override
   public FcdInfo get(ServerObjectRef vmDiskEntity) {
      // Wraps the disk in a one-element list and reads its own key back. The result is null when
      // the disk is not a virtualDiskId entity, when VC has no FCD id for it, or when its FCD has
      // no stored record.
      return getDiskToFcdInfo(Lists.newArrayList(vmDiskEntity)).get(vmDiskEntity.getKey());
   }

   @Override
   public FcdInfo getAndCreate(ServerObjectRef vmDiskEntity) {
      String fcdId = getDiskToFcdId(Lists.newArrayList(vmDiskEntity)).get(vmDiskEntity.getKey());
      // When VC reports no FCD id for the disk, null is returned without touching persistence.
      if (fcdId == null) {
         return null;
      }
      FcdInfo fcdInfo = get(fcdId);
      if (fcdInfo == null) {
         // Only when no record is stored does it ask VC for the disk's datastore and then that
         // datastore's URL. A null or empty URL makes the builder inside create throw
         // IllegalArgumentException.
         ManagedObjectReference dsMoref =
               vcQuery.queryVmDiskDatastores(Lists.newArrayList(vmDiskEntity)).get(vmDiskEntity);
         Set<ManagedObjectReference> notFound = new HashSet<>(1);
         String dsUrl = vcQuery.getDatastoreUrl(Lists.newArrayList(dsMoref), notFound).get(dsMoref);
         fcdInfo = create(fcdId, dsUrl);
      }
      return fcdInfo;
   }

   @Override
   public FcdInfo get(String fcdId) {
      // Wraps the single id in a set and returns the first record found, or null when none is
      // stored.
      Collection<FcdInfo> result = persistenceManager.getFcdInfo(Sets.newHashSet(fcdId));
      if (!result.isEmpty()) {
         return result.iterator().next();
      } else {
         return null;
      }
   }

   @Override
   public Map<String, FcdInfo> getDiskToFcdInfo(Collection<ServerObjectRef> vmDiskEntities) {
      Preconditions.checkNotNull(vmDiskEntities, "Entity list is null");
      // Groups the input by object type. If no entry is of type virtualDiskId, an empty map is
      // returned before any VC or persistence call.
      Collection<ServerObjectRef> validDisks =
            ServerObjectRefUtils.aggregateEntityByType(vmDiskEntities).get(
                  ObjectType.virtualDiskId.name());
      if (validDisks == null || validDisks.isEmpty()) {
         return Collections.emptyMap();
      }
      // One VC call resolves FCD ids for the input and one persistence call loads all matching
      // records, so the loop below only joins the two maps.
      Map<String, String> entityToFcdId = vcQuery.getDiskToFcdIds(vmDiskEntities);
      Map<String, FcdInfo> fcdIdToFcdInfo = getFcdToFcdInfo(entityToFcdId.values());
      Map<String, FcdInfo> result = new HashMap<String, FcdInfo>(vmDiskEntities.size());
      for (ServerObjectRef entity : vmDiskEntities) {
         String fcdId = entityToFcdId.get(entity.getKey());
         // Disks with no FCD id are left out, but a disk whose FCD has no stored record is kept
         // with a null value. For example, if disk A has FCD f1 that is not stored and disk B has
         // no FCD, the result is {A=null}.
         if (fcdId == null) {
            continue;
         }
         FcdInfo fcdInfo = fcdIdToFcdInfo.get(fcdId);
         result.put(entity.getKey(), fcdInfo);
      }
      return result;
   }

   @Override
   public Map<String, FcdInfo> getFcdToFcdInfo(Collection<String> fcdIds) {
      Preconditions.checkNotNull(fcdIds, "Fcd id list is null");
      // Ids without a stored record are absent from the result, and duplicate ids in the input
      // collapse to one key.
      Collection<FcdInfo> fcdInfos = persistenceManager.getFcdInfo(fcdIds);
      Map<String, FcdInfo> result = new HashMap<String, FcdInfo>(fcdIds.size());
      for (FcdInfo fcdInfo : fcdInfos) {
         result.put(fcdInfo.getFcdId(), fcdInfo);
      }
      return result;
   }

   @Override
   public Map<String, String> getFcdIdToDatastoreUrl(Collection<ServerObjectRef> fcdEntities) {
      // Each entity key is taken as the FCD id.
      Collection<String> fcdIds = new ArrayList<String>(fcdEntities.size());
      for (ServerObjectRef entity : fcdEntities) {
         fcdIds.add(entity.getKey());
      }
      Map<String, String> result = new HashMap<String, String>(fcdIds.size());
      for (FcdInfo fcdInfo : getFcdToFcdInfo(fcdIds).values()) {
         result.put(fcdInfo.getFcdId(), fcdInfo.getDatastoreUrl());
      }
      return result;
   }

   @Override
   public void update(Collection<FcdInfo> fcdInfos) {
      Preconditions.checkNotNull(fcdInfos, "fcdInfo is null");
      persistenceManager.updateFcdInfo(fcdInfos);
   }

   @Override
   public FcdInfo create(String fcdId, String datastoreUrl) {
      // The builder validates both arguments, so an empty id or URL throws before anything is
      // written.
      FcdInfo result = new FcdInfo.FcdInfoBuilder(fcdId, datastoreUrl).build();
      create(Lists.newArrayList(result));
      // Re-reads the record from persistence instead of returning the built object, so the caller
      // gets what is stored under that id.
      return get(fcdId);
   }

   @Override
   public void create(Collection<FcdInfo> fcdInfos) {
      Preconditions.checkNotNull(fcdInfos, "fcdInfo is null");
      // Copies the input into a new list before handing it to insertFcdInfo.
      persistenceManager.insertFcdInfo(Lists.newArrayList(fcdInfos));
   }

   @Override
   public void delete(Collection<String> fcdIds) {
      Preconditions.checkNotNull(fcdIds, "Fcd id list is null");
      persistenceManager.deleteFcdInfo(fcdIds);
   }

   @Override
   public Map<String, String> getDiskToFcdId(Collection<ServerObjectRef> vmDiskEntities) {
      // Unlike getDiskToFcdInfo, no type filtering or null check is applied here; the VC answer is
      // returned as is.
      Map<String, String> entityToFcdId = vcQuery.getDiskToFcdIds(vmDiskEntities);
      return entityToFcdId;
   }

   @Override
   public Collection<FcdInfo> getAllFcds() {
      return persistenceManager.getAllFcdInfo();
   }

   @Override
   public Map<String, Set<String>> getIoFilters(Collection<String> fcdIds) {
      // Builds FCD id to datastore URL from stored records only, so ids with no record are not
      // sent to getIoFiltersForFcds.
      Map<String, String> fcdToDatastore = new HashMap<>(fcdIds.size());
      Map<String, FcdInfo> fcdTofcdInfo = getFcdToFcdInfo(fcdIds);
      for (FcdInfo fcdInfo : fcdTofcdInfo.values()) {
         fcdToDatastore.put(fcdInfo.getFcdId(), fcdInfo.getDatastoreUrl());
      }
      return vcQuery.getIoFiltersForFcds(fcdToDatastore);
   }

   @Override
   public Map<FcdInfo, Set<String>> getDiskKeysForFcds(Collection<FcdInfo> inFcdInfos) {
      if (inFcdInfos == null || inFcdInfos.isEmpty()) {
         return Collections.emptyMap();
      }
      try {
         // Takes each FCD's datastore URL and resolves the set of distinct URLs, so a URL shared
         // by several FCDs is looked up once.
         Map<String, String> fcdDsUrlMap = FcdUtils.getFcdDsUrlMap(inFcdInfos);
         BiMap<String, ManagedObjectReference> dsMorefMap =
               vcQuery.getDatastoreForUrl(new HashSet<String>(fcdDsUrlMap.values()),
                     new ArrayList<>());
         Map<String, ManagedObjectReference> fcdIdToDatastore =
               new HashMap<String, ManagedObjectReference>(inFcdInfos.size());
         for (Entry<String, String> entry : fcdDsUrlMap.entrySet()) {
            String fcdId = entry.getKey();
            // A URL that VC does not resolve leaves a null datastore for that FCD id.
            ManagedObjectReference dsMoref = dsMorefMap.get(entry.getValue());
            fcdIdToDatastore.put(fcdId, dsMoref);
         }
         Map<String, Set<VmDiskPair>> vmDiskPairMap =
               vcQuery.getVmDiskPairForFcd(fcdIdToDatastore,
                     new HashMap<>());
         // A null answer from VC gives an empty map. FCDs with no VM disk pairs are skipped below,
         // so the result holds only FCDs that some VM disk uses.
         if (vmDiskPairMap == null) {
            log.debug("vmDiskPairMap is null for input fcdInfos {}", inFcdInfos);
            return Collections.emptyMap();
         }
         Map<FcdInfo, Set<String>> result = new HashMap<FcdInfo, Set<String>>(inFcdInfos.size());
         for (FcdInfo info : inFcdInfos) {
            Set<VmDiskPair> vmDiskPairs = vmDiskPairMap.get(info.getFcdId());
            if (vmDiskPairs == null) {
               continue;
            }
            Set<String> disks = new HashSet<String>();
            for (VmDiskPair pair : vmDiskPairs) {
               // Disk keys take the form "<vmId>:<diskKey>"
               disks.add(pair.getVmId() + ":" + pair.getDiskKey());
            }
            result.put(info, disks);
         }
         return result;
      } catch (Exception e) {
         log.error("Exception occurred", e);
         return Collections.emptyMap();
      }
   }

   @Override
   public Map<String, Set<String>> getDiskKeysForFcdIds(Collection<String> fcdIds) {
      if (fcdIds == null || fcdIds.isEmpty()) {
         return Collections.emptyMap();
      }
      try {
         // Ids without a stored record drop out here, before the VC lookup.
         Collection<FcdInfo> inFcdInfos = getFcdToFcdInfo(fcdIds).values();
         Map<FcdInfo, Set<String>> fcdInfoMap = getDiskKeysForFcds(inFcdInfos);
         Map<String, Set<String>> result = new HashMap<String, Set<String>>(inFcdInfos.size());
         for (Entry<FcdInfo, Set<String>> entry : fcdInfoMap.entrySet()) {
            // Re-keys the result from FcdInfo to its id. Because FcdInfo equality uses only the
            // id, there is one entry per id.
            String fcdId = entry.getKey().getFcdId();
            result.put(fcdId, entry.getValue());
         }
         return result;
      } catch (Exception e) {
         log.error("Exception occurred", e);
         return Collections.emptyMap();
      }
   }

   @Override
   public Map<String, String> getDiskToFcd(Collection<FcdInfo> fcdInfos) {
      // Empty collections are rejected as well as null, with IllegalArgumentException.
      Preconditions.checkArgument(fcdInfos != null && !fcdInfos.isEmpty(),
            "Null fcdInfos parameter received.");
      Map<String, String> diskToFcd = new HashMap<>(fcdInfos.size());
      Map<FcdInfo, Set<String>> fcdDiskKeysMap = getDiskKeysForFcds(fcdInfos);
      for (Map.Entry<FcdInfo, Set<String>> entry : fcdDiskKeysMap.entrySet()) {
         String fcdId = entry.getKey().getFcdId();
         // Inverts FCD-to-disk-keys into disk key to FCD id. If the same disk key appeared under
         // two FCDs, the one visited last in HashMap iteration order would win.
         for (String disk : entry.getValue()) {
            diskToFcd.put(disk, fcdId);
         }
      }
      return diskToFcd;
   }
}

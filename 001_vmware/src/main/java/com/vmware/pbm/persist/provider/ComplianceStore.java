package com.vmware.pbm.persist.provider;

import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.pbm.fcd.FcdManager;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.util.ServerObjectRefUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComplianceStore {

   @Autowired
   private PersistenceManager persistenceManager;

   @Autowired
   private FcdManager fcdManager;

   private static final Logger logger = SPSLoggerFactory.getLogger(ComplianceStore.class);

   /**
    * Gets the compliance results for given entities. The results are also denormalized
    * so that they refer to the user passed entities.
    *
    * @param entities entities for which compliance result is required
    * @return compliance results for the passed entities that have one.
    */
   public Collection<ComplianceResult> getComplianceResult(Collection<ServerObjectRef> entities) {

      //Normalize the input entities.
      Map<String, String> diskToFcd = fcdManager.getDiskToFcdId(entities);
      // Disk keys backed by an FCD are replaced by the FCD id, so the store is queried only by the
      // keys it holds results under.
      Map<String, ServerObjectRef> normalized = ServerObjectRefUtils.normalizeEntities(entities,
            diskToFcd);

      //Since we have normalized entities, returned results are also for normalized entities.
      Collection<ComplianceResult> normalizedCompliance = persistenceManager.getComplianceResults(
            normalized.keySet());
      // The results are keyed by their normalized entity, so a disk key matches here only when the
      // disk has no backing FCD.
      Map<String, ComplianceResult> entityToComplianceNormalized =
            ComplianceUtil.getEntityIdToComplianceResult(normalizedCompliance);
      // The caller's entities are walked again so that every result names the entity the caller
      // passed, not the FCD it was stored under.
      Map<ServerObjectRef, ComplianceResult> result = denormalizeComplianceEntities(
            entityToComplianceNormalized, entities, diskToFcd);

      // Entities with no stored result are left out, so the returned collection can be smaller
      // than the input.
      return result.values();
   }

   /**
    * Accepts a collection of compliance results and returns them denormalized.
    *
    * @param allCompliance normalized compliance results
    * @return compliance results for both fcd and its attached disks
    */
   public Collection<ComplianceResult> getDenormalizedComplianceResults(
         Collection<ComplianceResult> allCompliance) {
      return denormalizeCompliance(allCompliance).values();
   }

   /**
    * Inserts compliance results after normalizing them.
    */
   public void insertComplianceResult(Collection<ComplianceResult> complianceResult) {
      // A disk and its backing FCD collapse into one result keyed by the FCD id, so the store
      // keeps one record per FCD.
      persistenceManager.insertComplianceResults(normalizeCompliance(complianceResult).values());
   }

   /**
    * Updates compliance results after normalizing them.
    */
   public void updateComplianceResult(Collection<ComplianceResult> complianceResult) {
      persistenceManager.updateComplianceResults(normalizeCompliance(complianceResult).values());
   }

   /**
    * Deletes compliance results, keyed by their normalized entities.
    */
   public void deleteComplianceResult(Collection<ComplianceResult> complianceResult) {
      // Deletion goes by normalized keys, so deleting a result for an FCD-backed disk removes the
      // shared FCD record.
      persistenceManager.deleteComplianceResults(normalizeCompliance(complianceResult).keySet());
   }

   /**
    * Delete compliance result for entities as input.
    */
   public void deleteComplianceResultForEntity(Collection<ServerObjectRef> entities) {
      // These keys are not normalized, so an FCD-backed disk key matches no stored record and
      // nothing is deleted for it.
      Set<String> entitiesToDelete = ServerObjectRefUtils.getEntityIdToEntity(entities).keySet();
      persistenceManager.deleteComplianceResults(entitiesToDelete);
   }

   /**
    * Normalize the input compliance results for both FCD and its attached disk. Basically replaces
    * disks backed by an FCD with the FCD itself.
    *
    * @return map of entity key or fcd id to compliance result.
    */
   private Map<String, ComplianceResult> normalizeCompliance(
         Collection<ComplianceResult> complianceResults) {
      Map<String, ComplianceResult> result = new HashMap<>();

      // Only virtualDiskId entities can be backed by an FCD, so only they are looked up in one
      // batched call.
      List<ServerObjectRef> disks = complianceResults.stream()
            .filter(cr -> cr.getEntity().getObjectType()
                  .equals(ServerObjectRef.ObjectType.virtualDiskId.name()))
            .map(cr -> cr.getEntity())
            .collect(Collectors.toList());

      Map<String, FcdInfo> diskInfo = fcdManager.getDiskToFcdInfo(disks);

      for (ComplianceResult complianceResult : complianceResults) {
         ServerObjectRef entity = complianceResult.getEntity();
         // Entities other than disks are stored under their own key.
         if (!entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskId.name())) {
            result.put(entity.getKey(), complianceResult);
            continue;
         }
         FcdInfo fcdInfo = diskInfo.get(entity.getKey());
         // A disk with no backing FCD keeps its own key.
         if (fcdInfo == null) {
            result.put(entity.getKey(), complianceResult);
            continue;
         }

         // The first disk seen for an FCD wins; results for further disks of the same FCD are
         // dropped, so insertion order decides which result is kept.
         if (!result.containsKey(fcdInfo.getFcdId())) {
            ServerObjectRef fcdEntity = ServerObjectRefUtils.getServerObjectRef(fcdInfo.getFcdId(),
                  ServerObjectRef.ObjectType.virtualDiskUUID.name(), entity.getServerUuid());
            // The result is cloned before its entity is changed, so the caller's object still
            // names the disk.
            complianceResult = (ComplianceResult) SerializationUtils.clone(complianceResult);
            complianceResult.setEntity(fcdEntity);
            result.put(fcdInfo.getFcdId(), complianceResult);
         }
      }
      return result;
   }

   /**
    * Denormalize compliance results for both FCD and its attached disks. Same compliance result is
    * repeated for each disk.
    *
    * @return map of entity key (fcd id and its disk keys) to compliance result
    */
   private Map<String, ComplianceResult> denormalizeCompliance(
         Collection<ComplianceResult> complianceResults) {
      Map<String, ComplianceResult> result = new HashMap<>();

      // Only virtualDiskUUID keys can map to disks, but every key is passed and keys with no FCD
      // get no entry.
      Set<String> entities = ComplianceUtil.getEntityIdToComplianceResult(complianceResults)
            .keySet();

      Map<String, Set<String>> fcdDiskMap = fcdManager.getDiskKeysForFcdIds(entities);

      for (ComplianceResult complianceResult : complianceResults) {
         ServerObjectRef entity = complianceResult.getEntity();
         // The FCD result is always kept under its own key, even when it has attached disks.
         result.put(entity.getKey(), complianceResult);
         if (!entity.getObjectType().equals(ServerObjectRef.ObjectType.virtualDiskUUID.name())) {
            continue;
         }
         Set<String> diskKeys = fcdDiskMap.get(entity.getKey());

         // An FCD with no attached disks yields only its own result.
         if (diskKeys == null || diskKeys.isEmpty()) {
            continue;
         }

         String serverUuid = entity.getServerUuid();
         for (String diskKey : diskKeys) {
            ServerObjectRef diskEntity = ServerObjectRefUtils.getServerObjectRef(diskKey,
                  ServerObjectRef.ObjectType.virtualDiskId.name(), serverUuid);
            // Each disk gets its own clone, so changing one disk's entity cannot affect the FCD
            // result or another disk's result.
            complianceResult = (ComplianceResult) SerializationUtils.clone(complianceResult);
            complianceResult.setEntity(diskEntity);
            result.put(diskKey, complianceResult);
         }
      }
      return result;
   }

   private Map<ServerObjectRef, ComplianceResult> denormalizeComplianceEntities(
         Map<String, ComplianceResult> normalizedInput, Collection<ServerObjectRef> originaInput,
         Map<String, String> diskToFcd) {
      Map<ServerObjectRef, ComplianceResult> result = new HashMap<>();

      for (ServerObjectRef original : originaInput) {
         String entitykey = original.getKey();
         // A direct hit means the entity was stored under its own key and is returned as is.
         ComplianceResult compliance = normalizedInput.get(entitykey);
         if (compliance == null) {
            // When the key is absent from diskToFcd this looks up null, and the HashMap returns
            // null, so the entity is then logged and skipped.
            compliance = normalizedInput.get(diskToFcd.get(entitykey));
            if (compliance == null) {
               logger.warn("Compliance result is null for {}", original);
               continue;
            }
            // The shared FCD result is cloned so that setting the caller's entity does not change
            // it for other disks of the same FCD.
            compliance = (ComplianceResult) SerializationUtils.clone(compliance);
            compliance.setEntity(original);
         }
         result.put(original, compliance);
      }
      return result;
   }
}

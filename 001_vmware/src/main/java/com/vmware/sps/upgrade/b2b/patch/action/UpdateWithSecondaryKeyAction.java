/*
 * Rewrites persisted storage-policy data so that it carries secondary keys, as one patch step run
 * through patch(). It handles compliance results, then capability-based profiles, then entity
 * associations, each read from and written back through the shared PersistenceManager. Compliance
 * results have a fallback read path: when the paged read fails with an InvalidClassException, keys
 * are fetched and loaded in batches of 500. Any batch that fails the same way is loaded key by
 * key, and each value that still fails is read again with LocMsgSuid1InputStream. Exceptions of
 * any other kind are rethrown and end the patch.
 */
package com.vmware.sps.upgrade.b2b.patch.action;

import com.google.common.collect.Lists;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.persistence.impl.PersistenceManagerHelper;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.b2b.patch.exception.PatchException;
import com.vmware.vim.binding.impl.vmodl.suid1.LocMsgSuid1InputStream;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.kv.exceptions.KvValueUnmarshalException;
import com.vmware.vim.storage.common.logging.Level;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;
import com.vmware.vim.storage.common.util.SpbmUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class UpdateWithSecondaryKeyAction extends AbstractPatchAction {
   /**
    * Supplied by the constructor and used by every update step for both reads and writes.
    */
   private PersistenceManager persistenceManager;

   /**
    * Number of compliance result keys fetched per batch.
    */
   private static final int COMPLIANCE_BATCH_SIZE = 500;

   public UpdateWithSecondaryKeyAction(final PatchVersion patchVersion,
                                       final PersistenceManager persistenceManager) {
      super(patchVersion);

      this.persistenceManager = persistenceManager;
   }

   @Override
   public void patch() throws PatchException {
      try {
         log.info("[UpdateWithSecondaryKeyAction] Updating persisted data with SecondaryKeys");
         // The three updates run in this fixed order, and an exception in one skips the steps
         // after it as well as printPatchInfo.
         updateComplianceResults();
         updateCapabilityBasedProfiles();
         updateEntityAssociations();
         printPatchInfo();
      } catch (Exception e) {
         log.error("Exception occured while patching to {}", getPatchVersion());
         // Whatever a step throws is wrapped in a PatchException, so callers see a single failure
         // type.
         throw new PatchException(e);
      }
   }

   private void updateComplianceResults() {
      // The counter is an AutoCloseable opened in try-with-resources, so it is closed when the
      // block exits, on success or on exception.
      try(SimpleTimeCounter counter = new SimpleTimeCounter("[updateComplianceResults]", log,
            Level.INFO)) {
         List<ComplianceResult> existingCompResults;
         try {
            existingCompResults = this.persistenceManager
                  .getAllComplianceResultsByPagination();
         } catch (Exception e1) {
            // Only an InvalidClassException leads to the slower fallback read, and any other
            // failure ends this step.
            if (!SpbmUtil.isInvalidClassException(e1)) {
               log.error("[updateComplianceResults] Exception caught is not of type " +
                     "InvalidClass. Cannot handle", e1);
               throw e1;
            }
            log.info("[updateComplianceResults] Handling Invalid class exception.");
            /* Exception caught during getAllbyPagination method.
             * Trying to fetch compliance results one by one in a batch way. */
            existingCompResults = updateComplianceAndGetAll();
         }

         log.info("[updateComplianceResults] Updating ComplianceResults of size {} " +
               "with SecondaryKeys", existingCompResults.size());
         // All results are written back in one call, whichever read path produced them.
         this.persistenceManager.updateComplianceResults(existingCompResults);
      }
   }

   /**
    * Method to update LocalizableMessageName class in methodfault
    */
   private void updateLocalizableMessage(ComplianceResult complianceResult) {
      // The error cause is cast to a MethodFault array. ArrayUtils.isEmpty is true for both null
      // and zero length, so a result without faults is left unchanged.
      MethodFault[] methodFaults = (MethodFault[]) complianceResult.getErrorCause();
      if (ArrayUtils.isEmpty(methodFaults)) {
         return;
      }
      for (MethodFault methodFault : methodFaults) {
         SpbmUtil.updateLocalizableMessage(methodFault);
      }
   }

   /**
    * Fetches all compliance results from KV in batches. A batch that fails with an
    * InvalidClassException is retrieved again key by key, deserializing MethodFault
    * objects with the LocMsgSuid1InputStream class.
    */
   private List<ComplianceResult> updateComplianceAndGetAll() {
      List<String> allComplianceKeys = this.persistenceManager.getAllComplianceResultsKeys();
      log.info("Found {} compliance results in KV using findKeys.", allComplianceKeys.size());
      List<ComplianceResult> fixedComplianceResult = new ArrayList<>();
      // Guava's partition returns consecutive sublists, with only the last one allowed to be
      // shorter. For example, 1,234 keys give batches of 500, 500 and 234.
      List<List<String>> partitioned = Lists.partition(allComplianceKeys,
            COMPLIANCE_BATCH_SIZE);

      for (List<String> batchedComplianceKeys : partitioned) {
         try {
            // batchget
            List<ComplianceResult> currentBatchCompliance =
                  (List) this.persistenceManager.getComplianceResults(batchedComplianceKeys);
            // Results are appended batch by batch, so the returned list follows the order of the
            // batches.
            fixedComplianceResult.addAll(currentBatchCompliance);
         } catch (Exception e) {
            // On InvalidClassException, retry the failed batch key by key.
            if (!SpbmUtil.isInvalidClassException(e)) {
               throw e;
            }
            // Only the failed batch is loaded again one key at a time, and batches that succeeded
            // are not read a second time.
            fixedComplianceResult.addAll(fetchOnebyOneForFailedBatch(batchedComplianceKeys));
         }
      }
      return fixedComplianceResult;
   }

   private List<ComplianceResult> fetchOnebyOneForFailedBatch(List<String> complianceKeys) {
      List<ComplianceResult> oneByOneComplianceResult = new ArrayList<>();
      for (String complianceKey : complianceKeys) {
         try {
            ComplianceResult compResult =
                  this.persistenceManager.getComplianceResult(complianceKey).getValue();
            oneByOneComplianceResult.add(compResult);
         } catch (Exception e) {
            // Only an InvalidClassException is handled, by deserializing the stored
            // stream with the suid1 input stream.
            if (!SpbmUtil.isInvalidClassException(e)) {
               throw e;
            }
            log.info("[fetchOnebyOneForFailedBatch] Trying to deserialize the input stream using " +
                        "custom deserializer for key: {}.",
                  complianceKey);
            // The serialized bytes are taken from the exception itself. Without them there is
            // nothing to decode, and the original exception is rethrown.
            InputStream inputStream = SpbmUtil.getInputStreamFromException(e);
            if (inputStream == null) {
               log.error("[fetchOnebyOneForFailedBatch] Inputstream is null", e);
               throw e;
            }
            ObjectInputStream ois = null;
            try {
               ois = new LocMsgSuid1InputStream(inputStream);
               // LocMsgSuid1InputStream takes the place of the default deserializer for this one
               // stream.
               ComplianceResult compResult = (ComplianceResult) ois.readObject();
               // The faults of objects decoded this way are updated before the result is kept.
               updateLocalizableMessage(compResult);
               oneByOneComplianceResult.add(compResult);
               log.info("[fetchOnebyOneForFailedBatch] Object received after custom " +
                     "deserialization for key {}", complianceKey);
            } catch (IOException | ClassNotFoundException e1) {
               log.error("Unable to unmarshal stream to object using UID 1.", e1);
               // If the stream still cannot be decoded, the failure is raised as a
               // KvValueUnmarshalException that carries the stream and the original exception, and
               // the whole step stops.
               throw new KvValueUnmarshalException(inputStream, e);
            } finally {
               // Both streams are closed whatever the outcome, and errors while closing are
               // ignored so that they cannot hide the result or an exception already thrown.
               try {
                  if (inputStream != null) {
                     inputStream.close();
                  }
                  if (ois != null) {
                     ois.close();
                  }
               } catch (IOException e1) {
                  // Do nothing.
               }
            }
         }
      }
      return oneByOneComplianceResult;
   }

   private void updateCapabilityBasedProfiles() {
      try (SimpleTimeCounter counter =
                 new SimpleTimeCounter("[updateCapabilityBasedProfiles]", log, Level.INFO)) {

         List<VersionedObject<CapabilityBasedProfile>> cbpVoList =
               this.persistenceManager.getAllCapabilityBasedProfiles();
         // The wildcard element type lets the list of profile wrappers be passed to the generic
         // update call.
         List<VersionedObject<? extends Serializable>> updatedProfiles = new ArrayList<>();
         for (VersionedObject<CapabilityBasedProfile> cbpVo : cbpVoList) {
            // Secondary keys are computed from each profile value by CBP_SECONDARY_KEYS_GETTER and
            // then set on its versioned wrapper.
            cbpVo.setSecondaryKeys(
                  PersistenceManagerHelper.CBP_SECONDARY_KEYS_GETTER.apply(cbpVo.getValue()));
            updatedProfiles.add(cbpVo);
         }
         log.info("[updateCapabilityBasedProfiles] Updating CapabilityBasedProfiles of size {} "
               + "with SecondaryKeys", updatedProfiles.size());
         // All profiles are written in a single update call, and an empty list is passed on
         // unchanged.
         this.persistenceManager.update(updatedProfiles);
      }
   }

   private void updateEntityAssociations() {
      try (SimpleTimeCounter counter =
                 new SimpleTimeCounter("[updateEntityAssociations]", log, Level.INFO)) {
         List<VersionedObject<EntityAssociationData>> eodVoList =
               this.persistenceManager.getAllEntityAssociationDataByPagination();

         log.info("[updateEntityAssociations] Updating EntityAssociationData of size {} with "
               + "SecondaryKeys", eodVoList.size());
         // The paged results are converted by PersistenceManagerHelper.getVersionToObject, then
         // written as one batch.
         this.persistenceManager.batchUpdateEntityAssociationData(
               PersistenceManagerHelper.getVersionToObject(eodVoList));
      }
   }
}

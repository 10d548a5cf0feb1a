/*
 * Starts compliance checks for the VM and virtual disk entities found on a datastore, with one
 * asynchronous task per datastore. computeCompliance persists a marker for the datastore before it
 * submits a task, and returns early if a marker already exists, so it does not start a second task
 * while one is outstanding. The task deletes the marker in its finally block whether it succeeds
 * or fails. restartComputeCompliance resubmits a task for every marker still persisted, without
 * inserting new ones. Each task collects entities through one of two lookups chosen by a feature
 * flag, then passes them to the ComplianceService in batches with a pause after each.
 */
package com.vmware.pbm.compliance.impl;

import com.vmware.pbm.compliance.ComplianceService;
import com.vmware.pbm.compliance.DatastoreEntitiesComplianceComputer;
import com.vmware.pbm.persist.model.DatastoreComputeComplianceData;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.qs.PBMQsClient;
import com.vmware.pbm.util.PbmTaskExecutor;
import com.vmware.pbm.util.Properties;
import com.vmware.pbm.util.VmEntityFinder;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.util.BatchArray;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.vc.VcInventoryUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Computes the compliance status of all entities (VMs, VMDKs) on a given datastore.
 */
public class DatastoreEntitiesComplianceComputerImpl implements
      DatastoreEntitiesComplianceComputer {

   private static Logger _logger = LoggerFactory.getLogger(DatastoreEntitiesComplianceComputerImpl.class);
   /**
    * One client per instance, shared by every task of this instance and used only when the RISE
    * feature is off.
    */
   private final PBMQsClient _qsClient = new PBMQsClient();

   private PbmTaskExecutor _taskExecutor;
   private PersistenceManager _persistenceManager;
   private static final int DEFAULT_COMPLIANCE_CHECK_BATCH_SLEEP_INTERVAL_SEC = 1;
   /**
    * Read once at class load, with a default of 1 second. A non-numeric property value makes
    * Integer.parseInt throw during class initialization.
    */
   private static final int COMPLIANCE_CHECK_BATCH_SLEEP_INTERVAL_SEC =
         Integer.parseInt(Properties.getInstance().getProperty("pbm.complianceCheckBatchSleepInterval",
               Integer.toString(DEFAULT_COMPLIANCE_CHECK_BATCH_SLEEP_INTERVAL_SEC)));


   /**
    * Set the PBM Task Executor
    * @param pbmTaskExecutor
    */
   public void setPbmTaskExecutor(PbmTaskExecutor pbmTaskExecutor) {
      _taskExecutor = pbmTaskExecutor;
   }

   @Required
   public void setPersistenceManager(PersistenceManager persistenceManager) {
      _persistenceManager = persistenceManager;
   }

   @Override
   public void restartComputeCompliance(ComplianceService complianceService) {
      // No existence check here: each persisted marker gets a fresh task, and the marker stays
      // until that task's finally removes it.
      List<VersionedObject<DatastoreComputeComplianceData>> objects =
            _persistenceManager.getAllDatastoreComputeCompliance();
      for (VersionedObject<DatastoreComputeComplianceData> object : objects) {
         String datastoreId = object.getValue().getDatastoreMoId();
         _logger.debug("[restartComputeCompliance] Starting DatastoreComputeComplianceTask for datastore: {}", datastoreId);
         Callable<Void> processComplianceAlarmTask = new DatastoreEntitiesComplianceComputerTask(datastoreId,
               complianceService);
         _taskExecutor.submitTask(TaskDecoratorUtil.wrapOpContext(processComplianceAlarmTask, TaskSubmitType.CHILD));
      }
   }

   private boolean datastoreComputeComplianceExists(String datastoreId) {
      return _persistenceManager.getDatastoreComputeCompliance(datastoreId) != null;
   }

   @Override
   synchronized public void computeCompliance(String datastoreId,
         ComplianceService complianceService) {
      _logger.debug("[computeCompliance] Starting computeCompliance for datastore: {}", datastoreId);
      // The method is synchronized, so this check and the insert below are atomic against other
      // calls on this instance, and two calls for the same datastore cannot both find no marker.
      if (datastoreComputeComplianceExists(datastoreId)) {
         return;
      }
      // The marker is inserted before submitting, so a repeat call arriving before the task runs
      // returns early, and restartComputeCompliance can find it.
      insertDatastoreComputeCompliance(datastoreId);

      Callable<Void> processComplianceAlarmTask = new DatastoreEntitiesComplianceComputerTask(datastoreId,
            complianceService);
      _taskExecutor.submitTask(TaskDecoratorUtil.wrapOpContext(processComplianceAlarmTask, TaskSubmitType.CHILD));
   }

   private void insertDatastoreComputeCompliance(String datastoreMoId) {
      _persistenceManager.insert(new DatastoreComputeComplianceData(datastoreMoId));
   }

   /**
    * Task to get all entities (VMs, VMDKs) on a datastore and compute their compliance
    */
   class DatastoreEntitiesComplianceComputerTask implements Callable<Void> {

      /**
       * Set once per task; the task also uses the outer instance's persistence manager, query
       * client and logger.
       */
      private final String _datastoreId;
      private final ComplianceService _complianceService;

      /**
       * Get all entities (VMs, VMDKSs) on a datastore and compute their compliance
       * @param datastoreId
       */
      public DatastoreEntitiesComplianceComputerTask(String datastoreId,
            ComplianceService complianceService) {
         _datastoreId = datastoreId;
         _complianceService = complianceService;
      }

      @Override
      public Void call() throws Exception {
         // Taken before the try so the finally can log the elapsed time even when the task throws.
         long startTime = System.currentTimeMillis();
         try {
            _logger.debug("[DatastoreEntitiesComplianceComputerTask] "
                  + "Starting task for datastore: {}", _datastoreId);
            // Filled by one of the VmEntityFinder calls below; only its values are used
            // afterwards.
            Map<String, ServerObjectRef> entitiesMap = new HashMap<>();

            // With RISE on, the datastore reference comes from VcInventoryUtil; otherwise the
            // lookup goes through the shared query client.
            if (Features.isEnabled("RISE")) {
               ManagedObjectReference datastoreMoref =
                     VcInventoryUtil.getMo(VcInventoryUtil.Type.Datastore.name(),
                           _datastoreId);
               VmEntityFinder.populateVmVmdkEntitiesOnDatastore(datastoreMoref, entitiesMap);

            } else {
               // Use IS when RISE feature is disabled
               VmEntityFinder.populateVmVmdkEntitiesOnDatastoreUsingIS(_datastoreId,
                     entitiesMap, _qsClient);
            }

            // Returning here still runs the finally, so the marker is removed even when the
            // datastore has no entities.
            if (entitiesMap.values().size() == 0) {
               // nothing to do if there are no entities on this datastore.
               _logger.debug("No entities exists on the datastore."
                     + " So, skipping checkCompliance for datastore: {}", _datastoreId);
               return null;
            }

            _logger.debug("[DatastoreEntitiesComplianceComputerTask] Invoking checkCompliance for {} entities",
                  entitiesMap.size());
            ServerObjectRef[] entities = entitiesMap.values().toArray(
                  new ServerObjectRef[entitiesMap.size()]);
            batchInvokeCheckCompliance(entities);
            _logger.debug("[DatastoreEntitiesComplianceComputerTask] Invoked checkCompliance for {} entities",
                  entitiesMap.size());
         } finally {
            // Runs on every exit, including exceptions from the lookup or from a batch, which
            // still propagate to the executor afterwards. Without this, later computeCompliance
            // calls for the datastore would keep returning early.
            deleteDatastoreComputeComplianceData();
            long elapsedTime = System.currentTimeMillis() - startTime;
            _logger.debug("DatastoreEntitiesComplianceComputerTask for datastoreMoId: {} took {} ms",
               _datastoreId, elapsedTime);
         }
         return null;
      }

      /**
       * Failures are logged rather than thrown so they don't replace an exception already leaving
       * call(). A marker left behind this way still blocks computeCompliance for that datastore.
       */
      private void deleteDatastoreComputeComplianceData() {
         try {
            VersionedObject<DatastoreComputeComplianceData> val =
                  _persistenceManager.getDatastoreComputeCompliance(_datastoreId);
            if (val != null) {
               _persistenceManager.delete(val);
            }
         } catch (Exception e) {
            _logger.warn("[deleteDatastoreComputeComplianceData] Exception occurred while deleting DatastoreComputeComplianceData :", e);
         }
      }

      /**
       * The sleep follows every batch, including the last. With the default 1-second interval and
       * three batches, the task therefore spends at least 3 seconds sleeping.
       */
      private void batchInvokeCheckCompliance(ServerObjectRef[] entities) {
         BatchArray<ServerObjectRef> batchArray = new BatchArray<ServerObjectRef>(entities,
               ComplianceManagerImpl.COMPLIANCE_CHECK_BATCH_SIZE);

         while (batchArray.hasNextBatch()) {
            ServerObjectRef[] batch = batchArray.getNextBatch();
            if (_logger.isDebugEnabled()) {
               _logger.debug("Invoking checkCompliance for batch: {}", Arrays.toString(batch));
            }
            // An exception here skips the remaining batches and propagates out of call().
            _complianceService.invokeCheckCompliance(batch);
            if (_logger.isDebugEnabled()) {
               _logger.debug("Invoked checkCompliance for batch: {}", Arrays.toString(batch));
            }
            try {
               // Insert sleep time between compliance of batches.
               Thread.sleep(COMPLIANCE_CHECK_BATCH_SLEEP_INTERVAL_SEC * 1000);
            } catch (InterruptedException e) {
               // An interrupt only cuts the current pause short, and the loop goes on to the next
               // batch.
               _logger.error("InterruptedException occurred while checking compliance for entities: "
                     + Arrays.toString(batch), e);
            }
         }
      }
   }

}

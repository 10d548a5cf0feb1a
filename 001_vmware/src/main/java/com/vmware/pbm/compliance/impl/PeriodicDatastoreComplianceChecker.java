/*
 * Periodically asks the ComplianceService to compute compliance for every object storage datastore
 * that VcQuery reports. start schedules this Runnable on a single-thread scheduler, wrapped in an
 * operation context, first after an initial delay and then at a fixed period. stop shuts that
 * scheduler down. setComplianceService and setVcQuery must be called before the first run fires.
 */
package com.vmware.pbm.compliance.impl;

import com.vmware.pbm.compliance.ComplianceService;
import com.vmware.pbm.util.Properties;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.vc.VcQuery;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodicDatastoreComplianceChecker implements Runnable {

   private static final Logger _logger = LoggerFactory.getLogger(PeriodicDatastoreComplianceChecker.class);
   /**
    * With a single thread, runs never overlap; if a run overruns the period, the next one starts
    * late.
    */
   private ScheduledExecutorService _scheduler = Executors.newScheduledThreadPool(1);
   private ComplianceService _complianceService = null;
   private VcQuery _vcQuery;

   // Run the first check after 1-hour.
   private static final long DEFAULT_DS_COMPLIANCE_CHECKER_INITIAL_DELAY_SEC = 60 * 60;
   /**
    * Initial delay in seconds, 3600 unless the property overrides it; the value is parsed as an
    * int.
    */
   private static final int DS_COMPLIANCE_CHECKER_INITIAL_DELAY_SEC =
         Integer.parseInt(Properties.getInstance().getProperty("pbm.complianceCheckerInitialDelay",
               Long.toString(DEFAULT_DS_COMPLIANCE_CHECKER_INITIAL_DELAY_SEC)));

   // Run subsequent checks after every 8-hours.
   private static final long DEFAULT_DS_COMPLIANCE_CHECKER_POLLING_PERIOD_SEC = 8 * 60 * 60;
   /**
    * Polling period in seconds, 8 × 60 × 60 = 28800 unless the property overrides it.
    */
   private static final int DS_COMPLIANCE_CHECKER_POLLING_PERIOD_SEC =
         Integer.parseInt(Properties.getInstance().getProperty("pbm.complianceCheckerPollingPeriod",
               Long.toString(DEFAULT_DS_COMPLIANCE_CHECKER_POLLING_PERIOD_SEC)));

   public void setComplianceService(ComplianceService complianceService) {
      _complianceService = complianceService;
   }

   public void setVcQuery(VcQuery vcQuery) {
      _vcQuery = vcQuery;
   }

   public void start() {
      // run catches its own exceptions because scheduleAtFixedRate suppresses all later executions
      // once a run throws.
      _scheduler.scheduleAtFixedRate(TaskDecoratorUtil.wrapOpContext(this, TaskSubmitType.SCHEDULED, "PDSCChecker"),
            DS_COMPLIANCE_CHECKER_INITIAL_DELAY_SEC,
            DS_COMPLIANCE_CHECKER_POLLING_PERIOD_SEC,
            TimeUnit.SECONDS);
   }

   public void stop() {
      // Stops future runs; no further start is possible on this instance, because a shut-down
      // scheduler rejects new tasks.
      _scheduler.shutdown();
   }

   @Override
   public void run() {
      _logger.info("Scheduling compliance check for object storage datastores ...");
      List<String> datastoreMoIds;
      try {
         datastoreMoIds = _vcQuery.getAllObjectStorageDatastores();
      } catch (Exception e) {
         _logger.error("Error occurred while retrieving object storage datastores", e);
         return;
      }
      _logger.info("Starting compliance check for datastores: {}", datastoreMoIds);
      for (String datastoreMoId : datastoreMoIds) {
         // A separate try for each datastore, so one failure does not stop the rest from being
         // scheduled.
         try {
            _complianceService.computeCompliance(datastoreMoId);
         } catch (Exception e) {
            _logger.error("Error occurred while scheduling compliance check for datastore:" + datastoreMoId, e);
         }
      }
      _logger.debug("Completed spawning compliance check tasks for datastores: {}", datastoreMoIds);
      _logger.info("Done scheduling compliance check tasks for object storage datastores.");
   }

}

package com.vmware.pbm.fcd;

import com.google.common.base.Preconditions;
import com.vmware.pbm.util.Properties;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.util.SimpleTimeCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StaleFcdAssociationCleanup class makes sure that the FcdAssociation table
 * do not have obsolete rows in it.
 */
public class StaleFcdAssociationCleanup implements Runnable {

   private static final Logger logger = LoggerFactory
         .getLogger(StaleFcdAssociationCleanup.class);

   private static final int INITIAL_DELAY_HOUR = 0;
   private static final int DEFAULT_INTERVAL_HOUR = 24; // 1 day
   private static final String SHORT_OP_NAME = "SFAC";

   private final FcdHelper fcdHelper;

   /**
    * Rejects a null helper at construction with IllegalArgumentException instead of failing later
    * inside the scheduled run.
    */
   public StaleFcdAssociationCleanup(final FcdHelper fcdHelper) {
      Preconditions.checkArgument(fcdHelper != null, "fcdHelper cannot be null");
      this.fcdHelper = fcdHelper;
   }

   /**
    * Get scheduler to schedule the stale profile association cleanup periodic
    * task.
    *
    * @param scheduler Scheduler
    */
   public void schedule(ScheduledThreadPoolExecutor scheduler) {
      Preconditions.checkArgument(scheduler != null, "scheduler cannot be null");

      Properties properties = Properties.getInstance();

      // Interval comes from the pbm.fcd.staleAssociationCleanup.intervalInHours property,
      // defaulting to 24 hours; a value of 0 or less makes scheduleAtFixedRate throw
      // IllegalArgumentException.
      int scheduledIntervalInHours = properties.getIntProperty("pbm.fcd.staleAssociationCleanup.intervalInHours",
            DEFAULT_INTERVAL_HOUR);
      // First run starts immediately because the initial delay is 0; with a fixed rate, a run that
      // overruns delays the next one instead of overlapping it.
      scheduler.scheduleAtFixedRate(
            TaskDecoratorUtil.wrapOpContext(this, TaskSubmitType.SCHEDULED,
                  SHORT_OP_NAME),
            INITIAL_DELAY_HOUR, scheduledIntervalInHours, TimeUnit.HOURS);
   }

   @Override
   public void run() {

      logger.debug("Running stale FcdProfileAssociation data cleaner");
      SimpleTimeCounter counter = new SimpleTimeCounter("StaleFcdAssociationCleanup");
      try {
         deleteStaleFcdAssociation();
      } catch (RuntimeException e) {
         // Caught so that a failed scan does not cancel the later scheduled runs
         logger.error("Error in cleaning up stale FcdProfileAssociation data", e);
      } finally {
         counter.stop();
      }
   }

   /**
    * Removes the stale entries in FCD association table that exist in PBM db
    * but does not exists in VC
    */
   private void deleteStaleFcdAssociation() {
      // No associations means nothing can be stale, so the VC query is skipped entirely.
      Map<UUID, ProfileId> assocMap = fcdHelper.getAllProfileAssociations();
      if (assocMap.isEmpty()) {
         return;
      }

      Set<UUID> fcdsInDb = assocMap.keySet();
      List<UUID> allFcdIds = fcdHelper.getAllFcdsInVc();

      // remove the fcds which exist in both vc and db
      List<UUID> fcdIdsToBeDeleted = new ArrayList<UUID>(fcdsInDb);
      // Keeps only FCDs known to the DB but absent from VC, e.g. DB {a,b,c} with VC {b,c,d} leaves
      // {a}.
      fcdIdsToBeDeleted.removeAll(allFcdIds);
      logger.debug("Stale FCD count = {}", fcdIdsToBeDeleted.size());

      // The delete call is skipped when the list is empty, avoiding a call with no ids.
      if (fcdIdsToBeDeleted.size() > 0) {
         fcdHelper.deleteProfileAssociations(fcdIdsToBeDeleted);
      }
   }
}

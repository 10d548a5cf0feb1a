/*
 * Deletes stale DefaultProfileForHub rows by delegating to the injected DefaultProfileService,
 * either inline through run() or on a new thread through execute(). The service must be set before
 * either call. If it is missing, the resulting NullPointerException is caught and logged like any
 * other failure.
 */
package com.vmware.pbm.drp;

import com.vmware.pbm.persist.model.DefaultProfileForHub;
import com.vmware.pbm.profile.DefaultProfileService;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task that cleans up stale entries of DefaultProfileForHub table in profile
 * DB.
 */
public class StaleDefaultProfileForHubCleaner implements Runnable {
 
   private static Log _log
         = LogFactory.getLog(StaleDefaultProfileForHubCleaner.class);
   private DefaultProfileService _defaultProfileService;

   public void setDefaultProfileService(DefaultProfileService defaultProfileService) {
      this._defaultProfileService = defaultProfileService;
   }
   
   /**
    * Catches every Exception, so a failed cleanup only writes an error log and never propagates to
    * the caller or thread.
    */
   @Override
   public void run() {
      _log.info("Cleaning up any stale entries of "
            + DefaultProfileForHub.class.getSimpleName());
      try {
         this._defaultProfileService.deleteStaleEntries();
      } catch (Exception ex) {
         _log.error("Unable to clean up stale entries.", ex);
      }
   }

   /**
    * Execute this task
    */
   public void execute() {
      // Starts a fresh thread on each call and returns without waiting. The runnable is wrapped as
      // a CHILD operation context with no short name.
      new Thread(TaskDecoratorUtil.wrapOpContext(this, TaskSubmitType.CHILD, null)).start();
   }
}

/*
 * Stand-in for the storage common library's RetryTaskExecutor: runs a RetryTask up to a number
 * of attempts, sleeping between them.
 */
package com.vmware.vim.storage.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RetryTaskExecutor {

   private static final Logger _log = LoggerFactory.getLogger(RetryTaskExecutor.class);

   /**
    * Runs the task until it succeeds, at most maxAttempts times (at least once), sleeping
    * sleepIntervalMs milliseconds between attempts.
    *
    * @return the task's result
    * @throws Throwable what the last attempt threw
    */
   public static <T> T execute(int maxAttempts, long sleepIntervalMs, RetryTask<T> task)
         throws Throwable {
      int attempts = Math.max(maxAttempts, 1);
      for (int attempt = 1; ; attempt++) {
         try {
            return task.execute();
         } catch (Throwable t) {
            if (attempt >= attempts) {
               throw t;
            }
            _log.warn("Attempt {} of {} failed ({}); trying again in {} ms", attempt, attempts,
                  t.toString(), sleepIntervalMs);
            Thread.sleep(Math.max(sleepIntervalMs, 0));
         }
      }
   }
}

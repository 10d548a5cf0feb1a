package com.vmware.pbm.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A component to execute tasks and event tasks in PBM on separate thread pools.
 *
 */
public class PbmTaskExecutor {

   private static Log _logger = LogFactory.getLog(PbmTaskExecutor.class); // NOPMD

   /**
    * A {@link ThreadPoolExecutor} to run tasks in
    * multiple threads without affecting event tasks.
    */
   private ThreadPoolExecutor taskExecutor;

   /**
    * A single-threaded {@link ThreadPoolExecutor} to run event tasks.
    */
   private ThreadPoolExecutor eventExecutor;

   public PbmTaskExecutor(int threadPoolSize) {
      // Core and max sizes are equal with an unbounded queue, so the pool never grows past
      // threadPoolSize and extra tasks wait in the queue instead of being rejected.
      taskExecutor = new ThreadPoolExecutor(
         threadPoolSize, // corePoolSize
         threadPoolSize, // maxPoolSize
         60, TimeUnit.SECONDS, // keepAliveTime
         new LinkedBlockingQueue<Runnable>());
      // Lets idle core threads exit after 60 seconds so an idle pool holds no threads.
      taskExecutor.allowCoreThreadTimeOut(true);
      // One thread runs event tasks strictly one at a time in submission order, and a backlog of
      // regular tasks never delays them. Its single core thread does not time out.
      eventExecutor = new ThreadPoolExecutor(
         1, // corePoolSize
         1, // maxPoolSize
         60, TimeUnit.SECONDS, // keepAliveTime
         new LinkedBlockingQueue<Runnable>());
   }

   public Future<Void> submitTask(Callable<Void> task) {
      Future<Void> f = taskExecutor.submit(task);
      if (_logger.isTraceEnabled()) {
         _logger.trace("Task executor queue size: " + taskExecutor.getQueue().size());
         _logger.trace("Task executor active threads: " + taskExecutor.getActiveCount());
         _logger.trace("Task executor thread pool size: " + taskExecutor.getPoolSize());
      }

      return f;
   };

   /**
    * Submit an event task.
    *
    * @param task the event task to run
    */
   public void submitEventTask(Callable<Void> task) {
      // The Future is discarded, so an exception thrown by an event task is not reported to the
      // caller.
      eventExecutor.submit(task);
      if (_logger.isTraceEnabled()) {
         _logger.trace("Event executor queue size: " + eventExecutor.getQueue().size());
         _logger.trace("Event executor active threads: " + eventExecutor.getActiveCount());
         _logger.trace("Event executor current thread pool size: " + eventExecutor
         .getPoolSize());
      }
   };

}

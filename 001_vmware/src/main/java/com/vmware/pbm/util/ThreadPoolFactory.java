/*
 * Hands out one lazily created, process-wide executor for each ThreadPoolTypeEnum value, plus one
 * ForkJoinPool for parallel streams. getThreadPool reads the sizing for a type from
 * SpsConfiguration and builds a bounded ThreadPoolExecutor on first use. It caches that executor
 * in poolMap, so later callers for the same type share it. Tasks passed to submit on these
 * executors are wrapped to carry the caller's operation context as child tasks.
 */
package com.vmware.pbm.util;

import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolFactory {

   public static enum ThreadPoolTypeEnum {
      PROFILE, POLICY_BLOB, VENDOR_PROVIDER, VCQUERY, VLSI, GENERIC
   }

   /**
    * The initial capacity of 5 is only a sizing hint; the map still stores executors for all six
    * enum values.
    */
   private Map<ThreadPoolTypeEnum, ExecutorService> poolMap =
         new ConcurrentHashMap<ThreadPoolTypeEnum, ExecutorService>(5);

   /**
    * Dedicated pool for parallel streams whose tasks block on remote calls, so that they do not
    * occupy the common ForkJoinPool. Like the other pools it is never shut down.
    */
   private final ForkJoinPool parallelStreamPool = new ForkJoinPool();

   private static ThreadPoolFactory instance = new ThreadPoolFactory();

   private ThreadPoolFactory() {
   }

   public static ExecutorService getThreadPool(ThreadPoolTypeEnum threadPoolType) {
      return instance.getThreadPoolInt(threadPoolType);
   }

   public static ForkJoinPool getThreadPoolForParallelStreams() {
      return instance.parallelStreamPool;
   }

   private ExecutorService getExecutor(SpsConfiguration.ThreadPoolConfig threadPoolConfig) {
      // When all max threads are busy and the bounded queue is full, CallerRunsPolicy runs the
      // task on the submitting thread instead of rejecting it, which slows the submitter.
      // Keep-alive is read as seconds.
      ExecutorService executor =
            new ThreadPoolExecutor(
                  threadPoolConfig.getCorePoolSize(),
                  threadPoolConfig.getMaxPoolSize(),
                  threadPoolConfig.getKeepAliveTime(),
                  TimeUnit.SECONDS,
                  new ArrayBlockingQueue<Runnable>(threadPoolConfig.getQueueSize()),
                  new ThreadPoolExecutor.CallerRunsPolicy()) {
               // Only the submit overloads are overridden, so tasks handed to execute() are not
               // wrapped.
               @Override
               public <T> Future<T> submit(Callable<T> task) {
                  Callable<T> wrapContext =
                        TaskDecoratorUtil.wrapOpContext(task, TaskSubmitType.CHILD);
                  return super.submit(wrapContext);
               }

               @Override
               public Future<?> submit(Runnable task) {
                  // The Runnable variant also passes the task's class name to the wrapper.
                  Runnable wrapContext = TaskDecoratorUtil.wrapOpContext(task,
                        TaskSubmitType.CHILD, task.getClass().getName());
                  return super.submit(wrapContext);
               };

               @Override
               public boolean allowsCoreThreadTimeOut() {
                  return true;
               }
            };
      return executor;
   }

   private ExecutorService getThreadPoolInt(ThreadPoolTypeEnum threadPoolType) {
      // Fast path with no lock; ConcurrentHashMap makes this unsynchronized read see fully stored
      // executors.
      if (poolMap.containsKey(threadPoolType)) {
         return poolMap.get(threadPoolType);
      }

      // Configuration is read before the lock, so concurrent first callers may each read it, but
      // only one executor is stored.
      SpsConfiguration.ThreadPoolConfig threadPoolConfig =
            SpsConfiguration.getThreadPoolConfig(threadPoolType);

      // Locking on the singleton and checking again inside stops two threads racing on the same
      // type from both creating and storing an executor.
      synchronized (instance) {
         if (!poolMap.containsKey(threadPoolType)) {
            poolMap.put(threadPoolType, getExecutor(threadPoolConfig));
         }
      }

      return poolMap.get(threadPoolType);
   }
}

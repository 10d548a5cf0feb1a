/*
 * Stand-in for the storage common library's TaskDecoratorUtil: wraps tasks so that they run
 * under an operation id (see OperationIdUtil) and so that they are retried.
 *
 * Operation ids: a CHILD task runs under "<submitter's id>-c<n>" (or "<name>-c<n>" when the
 * submitter has none), a SCHEDULED or POLLER task runs each time under "<name>-<n>", where n
 * counts up. The thread's previous id is put back when the task ends.
 */
package com.vmware.vim.storage.common.task;

import com.vmware.vim.storage.common.task.delay.Delay;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.util.OperationIdUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class TaskDecoratorUtil {

   private static final Logger _log = LoggerFactory.getLogger(TaskDecoratorUtil.class);

   private static final AtomicLong _counter = new AtomicLong();

   /**
    * @param name name of the operation, used in the ids of scheduled and polling tasks (the
    *        task's class name when null)
    */
   public static Runnable wrapOpContext(Runnable task, TaskSubmitType type, String name) {
      final OpId opId = new OpId(type, name != null ? name : task.getClass().getSimpleName());
      return new Runnable() {
         @Override
         public void run() {
            String previous = opId.enter();
            try {
               task.run();
            } finally {
               restore(previous);
            }
         }
      };
   }

   public static <T> Callable<T> wrapOpContext(Callable<T> task, TaskSubmitType type) {
      final OpId opId = new OpId(type, task.getClass().getSimpleName());
      return new Callable<T>() {
         @Override
         public T call() throws Exception {
            String previous = opId.enter();
            try {
               return task.call();
            } finally {
               restore(previous);
            }
         }
      };
   }

   /**
    * Wraps a task so that a call tries it up to maxAttempts times (at least once), waiting the
    * delay between attempts. The last attempt's exception is thrown when all fail.
    */
   public static <T> Callable<T> wrapRetrier(Callable<T> task, int maxAttempts, Delay delay) {
      final int attempts = Math.max(maxAttempts, 1);
      return new Callable<T>() {
         @Override
         public T call() throws Exception {
            for (int attempt = 1; ; attempt++) {
               try {
                  return task.call();
               } catch (Exception e) {
                  if (attempt >= attempts) {
                     throw e;
                  }
                  _log.warn("Attempt {} of {} failed ({}); trying again in {}", attempt, attempts,
                        e.toString(), delay);
                  delay.sleep();
               }
            }
         }
      };
   }

   private static void restore(String previous) {
      if (previous == null) {
         MDC.remove(OperationIdUtil.OP_ID_KEY);
      } else {
         MDC.put(OperationIdUtil.OP_ID_KEY, previous);
      }
   }

   /** The operation id a wrapped task runs under. */
   private static final class OpId {
      private final TaskSubmitType _type;
      private final String _name;
      /** The submitter's operation id, taken when the task is wrapped. */
      private final String _parent;

      OpId(TaskSubmitType type, String name) {
         _type = type;
         _name = name;
         _parent = MDC.get(OperationIdUtil.OP_ID_KEY);
      }

      /** Sets the task's operation id on the current thread; returns the one it replaces. */
      String enter() {
         String previous = MDC.get(OperationIdUtil.OP_ID_KEY);
         long n = _counter.incrementAndGet();
         String id;
         if (_type == TaskSubmitType.CHILD) {
            id = (_parent != null ? _parent : _name) + "-c" + n;
         } else {
            id = _name + "-" + n;
         }
         MDC.put(OperationIdUtil.OP_ID_KEY, id);
         return previous;
      }
   }
}

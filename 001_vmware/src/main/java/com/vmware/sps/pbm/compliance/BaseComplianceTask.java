/*
 * Base for compliance work that submits itself to an executor: submit wraps this Runnable in an
 * operation context as a CHILD task and stores the resulting Future, which getFuture returns and
 * isCompleted polls. isCompleted needs a prior submit, since _future stays null until then.
 */
package com.vmware.sps.pbm.compliance;

import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseComplianceTask implements Runnable {
     private static final Log _logger = LogFactory.getLog(BaseComplianceTask.class);

     protected Future _future;
     protected Throwable _error;

   public Future getFuture() {
       return _future;
   }

   public void submit(ExecutorService service, boolean isUserTask) {
      _logger.trace("Task submitted to Executor service " + this);
      _future = service.submit(TaskDecoratorUtil.wrapOpContext(this, TaskSubmitType.CHILD,
            null));
   }

   public boolean isCompleted() {
      if (_logger.isDebugEnabled()) {
         _logger.debug(this + " Task complete status " + _future.isDone());
      }
      return _future.isDone();
   }
}

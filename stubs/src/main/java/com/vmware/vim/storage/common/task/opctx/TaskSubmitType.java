/*
 * Stand-in for the storage common library's TaskSubmitType: how a task was handed to a thread,
 * which decides the operation id it runs under (see TaskDecoratorUtil).
 */
package com.vmware.vim.storage.common.task.opctx;

public enum TaskSubmitType {
   /** Part of the submitting operation: runs under a child of the submitter's operation id. */
   CHILD,
   /** Run by a scheduler: each run gets an operation id of its own. */
   SCHEDULED,
   /** Run by a poller: each poll gets an operation id of its own. */
   POLLER
}

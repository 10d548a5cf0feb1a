/*
 * Stand-in for the storage common library's OperationIdUtil: the operation id under which a
 * thread's work is logged. It is kept in the slf4j MDC under the key "opId", so a log pattern
 * can print it with %X{opId}.
 */
package com.vmware.vim.storage.common.util;

import java.util.UUID;

import org.slf4j.MDC;

public final class OperationIdUtil {

   /** MDC key of the operation id. */
   public static final String OP_ID_KEY = "opId";

   /** Gives the calling (main) thread an operation id of its own: "main-" and 8 random hex digits. */
   public static void setMainThreadOpId() {
      MDC.put(OP_ID_KEY, "main-" + UUID.randomUUID().toString().substring(0, 8));
   }
}

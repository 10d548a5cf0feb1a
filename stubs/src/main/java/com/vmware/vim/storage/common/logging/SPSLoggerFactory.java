/*
 * Stand-in for the storage common library's logger factory: hands out the slf4j logger of a
 * class.
 */
package com.vmware.vim.storage.common.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SPSLoggerFactory {

   public static Logger getLogger(Class<?> type) {
      return LoggerFactory.getLogger(type);
   }
}

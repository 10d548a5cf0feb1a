/*
 * Stand-in for the storage common library's BatchLogger: logs a long collection in batches, one
 * log line per batch.
 */
package com.vmware.vim.storage.common.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchLogger {

   private static final Logger _log = LoggerFactory.getLogger(BatchLogger.class);

   /**
    * Logs the message and the values at info level, at most batchSize values per line
    * ("message (batch i/n): [...]"). Nothing is written when info is off.
    */
   public void log(String message, Collection<?> values, int batchSize) {
      if (!_log.isInfoEnabled()) {
         return;
      }
      if (values == null || values.isEmpty()) {
         _log.info("{}: []", message);
         return;
      }
      int size = Math.max(batchSize, 1);
      int batches = (values.size() + size - 1) / size;
      List<Object> batch = new ArrayList<>(size);
      int number = 0;
      for (Object value : values) {
         batch.add(value);
         if (batch.size() == size) {
            _log.info("{} (batch {}/{}): {}", message, ++number, batches, batch);
            batch.clear();
         }
      }
      if (!batch.isEmpty()) {
         _log.info("{} (batch {}/{}): {}", message, ++number, batches, batch);
      }
   }
}

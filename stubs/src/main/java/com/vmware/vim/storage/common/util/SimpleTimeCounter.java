/*
 * Stand-in for the storage common library's SimpleTimeCounter: measures how long a piece of work
 * takes and logs it when stopped or closed ("<name> [<details>] took <n> ms[; <summary>]"), at
 * a level of this library or of log4j.
 */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.storage.common.logging.Level;
import com.vmware.vim.storage.common.task.SingleResultSummary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

public class SimpleTimeCounter implements AutoCloseable {

   private static final Logger _defaultLog = LoggerFactory.getLogger(SimpleTimeCounter.class);

   private final String _name;
   private final Logger _log;
   private final org.apache.log4j.Level _level;
   private final SingleResultSummary<?> _summary;
   private final String _format;
   private final Object[] _args;
   private final long _start = System.nanoTime();
   private boolean _stopped;

   /** Logs at debug level through this class's logger. */
   public SimpleTimeCounter(String name) {
      this(name, _defaultLog, Level.DEBUG, null, null);
   }

   public SimpleTimeCounter(String name, Logger log, org.apache.log4j.Level level) {
      this(name, log, level, null, null);
   }

   /** @param format details in slf4j form ("{}" placeholders), filled with args */
   public SimpleTimeCounter(String name, Logger log, org.apache.log4j.Level level, String format,
                            Object... args) {
      this(name, log, level, null, format, args);
   }

   /** @param summary result of the work, written after the time */
   public SimpleTimeCounter(String name, Logger log, org.apache.log4j.Level level,
                            SingleResultSummary<?> summary,
                            String format, Object... args) {
      _name = name;
      _log = log;
      _level = level;
      _summary = summary;
      _format = format;
      _args = args;
   }

   /** Logs the elapsed time; only the first call logs. */
   public synchronized void stop() {
      if (_stopped) {
         return;
      }
      _stopped = true;
      if (!isEnabled()) {
         return;
      }
      long elapsedMs = (System.nanoTime() - _start) / 1_000_000;
      StringBuilder sb = new StringBuilder(_name);
      if (_format != null) {
         sb.append(" [").append(MessageFormatter.arrayFormat(_format, _args).getMessage()).append(']');
      }
      sb.append(" took ").append(elapsedMs).append(" ms");
      if (_summary != null) {
         sb.append("; ").append(_summary);
      }
      if (_level.toInt() < Level.DEBUG_INT) {
         _log.trace(sb.toString());
      } else if (_level.toInt() < Level.INFO_INT) {
         _log.debug(sb.toString());
      } else {
         _log.info(sb.toString());
      }
   }

   @Override
   public void close() {
      stop();
   }

   private boolean isEnabled() {
      if (_level.toInt() < Level.DEBUG_INT) {
         return _log.isTraceEnabled();
      } else if (_level.toInt() < Level.INFO_INT) {
         return _log.isDebugEnabled();
      }
      return _log.isInfoEnabled();
   }
}

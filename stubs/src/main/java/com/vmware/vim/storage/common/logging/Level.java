/*
 * Stand-in for the storage common library's logging level: how much detail a Loggable object
 * puts into its string form. It is a log4j level (org.apache.log4j.Level, served by reload4j),
 * so code may hand either kind where a level is taken; toInt() and INFO_INT are log4j's.
 */
package com.vmware.vim.storage.common.logging;

public class Level extends org.apache.log4j.Level {

   private static final long serialVersionUID = 1L;

   public static final Level TRACE = new Level(TRACE_INT, "TRACE", 7);
   public static final Level DEBUG = new Level(DEBUG_INT, "DEBUG", 7);
   public static final Level INFO = new Level(INFO_INT, "INFO", 6);

   protected Level(int level, String name, int syslogEquivalent) {
      super(level, name, syslogEquivalent);
   }

   /** @return the level of this class for a log4j level: TRACE, DEBUG, or INFO for all above */
   static Level of(org.apache.log4j.Level level) {
      if (level instanceof Level) {
         return (Level) level;
      }
      if (level == null || level.toInt() >= INFO_INT) {
         return INFO;
      }
      return level.toInt() >= DEBUG_INT ? DEBUG : TRACE;
   }
}

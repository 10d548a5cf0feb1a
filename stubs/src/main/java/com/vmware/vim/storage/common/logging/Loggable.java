/*
 * Stand-in for the storage common library's Loggable: an object that writes itself for a log at
 * a given nesting depth and level of detail. An implementation overrides one of the two
 * methods, with this library's level or with a log4j level; each method hands on to the other.
 */
package com.vmware.vim.storage.common.logging;

public interface Loggable {

   /**
    * @param depth nesting depth of this object in the text being written (0 at the top)
    * @param level level of detail
    * @return the object as text
    */
   default String toString(int depth, Level level) {
      return toString(depth, (org.apache.log4j.Level) level);
   }

   /** As {@link #toString(int, Level)}, with a log4j level. */
   default String toString(int depth, org.apache.log4j.Level level) {
      return toString(depth, Level.of(level));
   }
}

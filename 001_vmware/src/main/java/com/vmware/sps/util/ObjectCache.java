package com.vmware.sps.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bounded cache that drops its eldest entry once more than maxEntries
 * entries are held.
 */
public class ObjectCache extends LinkedHashMap {
   private final int maxEntries;
   private static final Log _logger = LogFactory.getLog(ObjectCache.class);

   public ObjectCache(int maxEntries) {
      // The constructor uses insertion order (no access-order flag), so eviction drops the oldest
      // inserted entry, not the least recently used.
      super(maxEntries);
      // Rejects sizes outside 1 to 1000 after the map is built, so a failed call leaves nothing
      // usable.
      if(maxEntries < 1 || maxEntries > 1000) {
         _logger.error("Invalid max entries: " + maxEntries);
         throw new IllegalArgumentException("maxEntries out of valid range (1 - 1000)");
      }
      this.maxEntries = maxEntries;
   }

   @Override
   protected boolean removeEldestEntry(Map.Entry eldest) {
      // prune the eldest entry once the limit is exceeded
      return size() > maxEntries;
   }
}

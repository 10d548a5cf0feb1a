/*
 * Stand-in for the query service's pulled atom feed: the changes of a provider's documents since
 * a generation, and the generation they bring the reader to.
 */
package com.vmware.vim.query.core.provider.pull;

import java.util.Iterator;
import java.util.List;

public final class PullAtomFeed {

   private final long _generation;
   private final List<PullAtomFeedEntry> _entries;

   public PullAtomFeed(long generation, List<PullAtomFeedEntry> entries) {
      _generation = generation;
      _entries = entries;
   }

   public long getGeneration() {
      return _generation;
   }

   public Iterator<PullAtomFeedEntry> getFeedEntries() {
      return _entries.iterator();
   }
}

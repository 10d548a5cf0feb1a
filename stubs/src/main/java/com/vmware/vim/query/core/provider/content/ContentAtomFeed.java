/*
 * Stand-in for the query service's content atom feed: the changes of a provider's documents that
 * match a value filter since a generation.
 */
package com.vmware.vim.query.core.provider.content;

import java.util.Iterator;
import java.util.List;

public final class ContentAtomFeed {

   private final long _generation;
   private final String _providerId;
   private final List<ContentAtomFeedEntry> _entries;

   public ContentAtomFeed(long generation, String providerId, List<ContentAtomFeedEntry> entries) {
      _generation = generation;
      _providerId = providerId;
      _entries = entries;
   }

   public long getGeneration() {
      return _generation;
   }

   public String getProviderId() {
      return _providerId;
   }

   /** @return the feed's title: the provider and the generation it reaches */
   public String getTitle() {
      return _providerId + " at generation " + _generation;
   }

   public Iterator<ContentAtomFeedEntry> getFeedEntries() {
      return _entries.iterator();
   }
}

/*
 * Stand-in for the query service's pushed atom feed: the entries one provider posts at once.
 * The in-process query service keeps each document as posted, so the feed's time is not kept.
 */
package com.vmware.vim.query.core.provider.push;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public final class PushAtomFeed {

   private final String _providerId;
   private final List<PushAtomFeedEntry> _entries = new ArrayList<PushAtomFeedEntry>();

   public PushAtomFeed(Calendar time, String providerId, Iterator<PushAtomFeedEntry> entries) {
      _providerId = providerId;
      // Copied, so the feed can be posted again (a retry after a login) with all its entries.
      while (entries.hasNext()) {
         _entries.add(entries.next());
      }
   }

   public String getProviderId() {
      return _providerId;
   }

   public List<PushAtomFeedEntry> getEntries() {
      return _entries;
   }
}

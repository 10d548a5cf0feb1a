package com.vmware.pbm.qs.notify;

import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.storage.common.fault.QsQueryException;

/**
 * Callback for entries retrieved from the QueryService APIs.
 *
 * {@link #update(AtomFeedEntry)} is called for each entry of a feed, between
 * {@link #onBeginFeed()} and {@link #onEndFeed()}.
 */

public interface AtomFeedEntryNotifier {
   /**
    * Object Id separator.
    */
   String ID_SEPARATOR = ":";
   /**
    * Content Id details separator.
    */
   String CONTENT_ID_SEPARATOR = "\\.";

   /**
    * Call backs when the feed starts.
    */
   void onBeginFeed();

   /**
    * Call backs into the AtomFeedEntryNotifier when there is change to listen.
    *
    * @param entry the feed entry retrieved from the QueryService
    * @throws QsQueryException
    */
   void update(AtomFeedEntry entry) throws QsQueryException;

   /**
    * Call backs when the feed ends.
    */
   void onEndFeed();
}

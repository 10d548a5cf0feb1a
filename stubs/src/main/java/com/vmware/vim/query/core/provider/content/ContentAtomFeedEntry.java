/*
 * Stand-in for the query service's content atom feed entry: the last change of one document,
 * with its content when the reader asked for it.
 */
package com.vmware.vim.query.core.provider.content;

import com.vmware.vim.query.core.provider.AtomFeedEntry;

import java.net.URI;

public final class ContentAtomFeedEntry implements AtomFeedEntry {

   private final URI _objectId;
   private final ChangeType _changeType;

   public ContentAtomFeedEntry(URI objectId, ChangeType changeType) {
      _objectId = objectId;
      _changeType = changeType;
   }

   @Override
   public URI getObjectId() {
      return _objectId;
   }

   @Override
   public ChangeType getChangeType() {
      return _changeType;
   }
}

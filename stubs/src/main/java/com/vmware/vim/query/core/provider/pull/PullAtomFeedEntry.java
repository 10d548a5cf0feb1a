/*
 * Stand-in for the query service's pulled atom feed entry: the last change of one document.
 */
package com.vmware.vim.query.core.provider.pull;

import com.vmware.vim.query.core.provider.AtomFeedEntry;

import java.net.URI;

public final class PullAtomFeedEntry implements AtomFeedEntry {

   private final URI _objectId;
   private final ChangeType _changeType;

   public PullAtomFeedEntry(URI objectId, ChangeType changeType) {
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

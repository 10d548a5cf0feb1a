/*
 * Stand-in for the query service's pushed atom feed entry: a change of one document that a
 * provider posts, with the document's content (none for a DELETE). The in-process query service
 * keeps the document as posted, so the entry's time and changed properties are not kept.
 */
package com.vmware.vim.query.core.provider.push;

import com.vmware.vim.query.core.provider.AtomFeedEntry;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

public final class PushAtomFeedEntry implements AtomFeedEntry {

   private final URI _objectId;
   private final ChangeType _changeType;
   private final String _content;

   /**
    * @param content the document serialized as XML, or null for a DELETE
    */
   public PushAtomFeedEntry(URI objectId, Calendar time, ChangeType changeType,
         List<PushEntryProperty> properties, String content) {
      _objectId = objectId;
      _changeType = changeType;
      _content = content;
   }

   @Override
   public URI getObjectId() {
      return _objectId;
   }

   @Override
   public ChangeType getChangeType() {
      return _changeType;
   }

   /** @return the document serialized as XML, or null */
   public String getContent() {
      return _content;
   }
}

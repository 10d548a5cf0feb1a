/*
 * Stand-in for the query service's atom feed entry: one change of one document of a provider.
 */
package com.vmware.vim.query.core.provider;

import java.net.URI;

public interface AtomFeedEntry {

   /** The kind of change an entry carries. */
   enum ChangeType {
      CREATE, EDIT, DELETE
   }

   /** @return the id (qs:id) of the document that changed */
   URI getObjectId();

   ChangeType getChangeType();
}

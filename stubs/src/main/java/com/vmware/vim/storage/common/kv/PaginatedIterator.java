/*
 * Stand-in for the storage common library's PaginatedIterator: walks the values of a KV table
 * page by page.
 */
package com.vmware.vim.storage.common.kv;

import java.util.List;

public interface PaginatedIterator<V> {

   boolean hasNext();

   /** @return the next page */
   List<VersionedObject<V>> next();
}

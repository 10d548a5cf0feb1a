/*
 * Stand-in for the storage common library's PaginatedResult: one page of the values of a KV
 * table, in the order they were last written, with where the next page starts.
 */
package com.vmware.vim.storage.common.kv;

import java.util.List;

public class PaginatedResult<T> {

   private final List<VersionedObject<T>> _result;
   private final long _nextThresholdGeneration;
   private final boolean _end;

   PaginatedResult(List<VersionedObject<T>> result, long nextThresholdGeneration, boolean end) {
      _result = result;
      _nextThresholdGeneration = nextThresholdGeneration;
      _end = end;
   }

   /** @return the values of this page */
   public List<VersionedObject<T>> getResult() {
      return _result;
   }

   /** @return the threshold generation to ask for the next page with */
   public long getNextThresholdGeneration() {
      return _nextThresholdGeneration;
   }

   /** @return whether this is the last page */
   public boolean isEnd() {
      return _end;
   }
}

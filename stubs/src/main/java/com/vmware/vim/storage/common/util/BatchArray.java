/*
 * Stand-in for the storage common library's BatchArray: hands out an array in consecutive
 * batches of a given size (the last one may be shorter).
 */
package com.vmware.vim.storage.common.util;

import java.util.Arrays;

public class BatchArray<T> {

   private final T[] _array;
   private final int _batchSize;
   private int _next;

   /**
    * @param array the elements, handed out in order
    * @param batchSize most elements per batch; must be positive
    */
   public BatchArray(T[] array, int batchSize) {
      if (batchSize <= 0) {
         throw new IllegalArgumentException("Batch size must be positive: " + batchSize);
      }
      _array = array;
      _batchSize = batchSize;
   }

   public boolean hasNextBatch() {
      return _next < _array.length;
   }

   /** @return the next batch, an array of the same component type as the input */
   public T[] getNextBatch() {
      int end = Math.min(_next + _batchSize, _array.length);
      T[] batch = Arrays.copyOfRange(_array, _next, end);
      _next = end;
      return batch;
   }
}

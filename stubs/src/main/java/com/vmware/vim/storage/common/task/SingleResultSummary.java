/*
 * Stand-in for the storage common library's SingleResultSummary: one counted result of a piece
 * of work (e.g. "processed 5 VM"), written into its timing log line by SimpleTimeCounter.
 */
package com.vmware.vim.storage.common.task;

public class SingleResultSummary<T> {

   private final String _action;
   private final String _objectKind;
   private volatile T _value;

   private SingleResultSummary(String action, String objectKind) {
      _action = action;
      _objectKind = objectKind;
   }

   /** @return a summary of how many objects of the given kind were processed */
   public static <T> SingleResultSummary<T> createProcessedResultSummary(String objectKind) {
      return new SingleResultSummary<T>("processed", objectKind);
   }

   public void setResultValue(T value) {
      _value = value;
   }

   @Override
   public String toString() {
      return _action + " " + _value + " " + _objectKind;
   }
}

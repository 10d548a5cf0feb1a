/*
 * Stand-in for the storage common library's Delay: a pause of a given length, as between the
 * attempts of a retried task.
 */
package com.vmware.vim.storage.common.task.delay;

import java.util.concurrent.TimeUnit;

public class Delay {

   private final long _amount;
   private final TimeUnit _unit;

   public Delay(long amount, TimeUnit unit) {
      _amount = amount;
      _unit = unit;
   }

   /** Sleeps for the delay; a negative or zero delay returns at once. */
   public void sleep() throws InterruptedException {
      _unit.sleep(_amount);
   }

   @Override
   public String toString() {
      return _amount + " " + _unit.toString().toLowerCase();
   }
}

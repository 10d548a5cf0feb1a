/*
 * Hands out shared monitor objects for VM references from a 64-shard SharedLock, picked by the
 * reference's hash code.
 */
package com.vmware.sps;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.util.SharedLock;

public class VmLocks {
   private static final int NUM_SHARDS = 64;
   private static final SharedLock _lock = new SharedLock(NUM_SHARDS);

   public static Object getLock(ManagedObjectReference vm) {
      return _lock.getLock(vm.hashCode());
   }

}

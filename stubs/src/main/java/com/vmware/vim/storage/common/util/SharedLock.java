/*
 * Stand-in for the storage common library's SharedLock: a fixed set of lock shards, chosen by
 * hash, so that work on one key is serialized without a lock per key. Keys whose hashes fall on
 * the same shard share it.
 */
package com.vmware.vim.storage.common.util;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

public class SharedLock {

   private final ReentrantLock[] _locks;
   private final Object[] _monitors;

   public SharedLock(int shards) {
      if (shards <= 0) {
         throw new IllegalArgumentException("Number of shards must be positive: " + shards);
      }
      _locks = new ReentrantLock[shards];
      _monitors = new Object[shards];
      for (int i = 0; i < shards; i++) {
         _locks[i] = new ReentrantLock();
         _monitors[i] = new Object();
      }
   }

   /** @return the monitor object of the hash's shard, for use with synchronized */
   public Object getLock(int hash) {
      return _monitors[shard(hash)];
   }

   /** Takes the hash's shard lock; reentrant. */
   public void lock(int hash) {
      _locks[shard(hash)].lock();
   }

   public void unlock(int hash) {
      _locks[shard(hash)].unlock();
   }

   /**
    * Takes the shard locks of all keys (by their hash codes), each shard once and in shard order,
    * so that two threads locking overlapping sets cannot deadlock.
    */
   public void lock(List<?> keys) {
      for (int shard : shards(keys)) {
         _locks[shard].lock();
      }
   }

   /** Releases what {@link #lock(List)} took for the same keys. */
   public void unlock(List<?> keys) {
      for (int shard : shards(keys).descendingSet()) {
         _locks[shard].unlock();
      }
   }

   private TreeSet<Integer> shards(List<?> keys) {
      TreeSet<Integer> shards = new TreeSet<>();
      for (Object key : keys) {
         shards.add(shard(key.hashCode()));
      }
      return shards;
   }

   private int shard(int hash) {
      return Math.floorMod(hash, _locks.length);
   }
}

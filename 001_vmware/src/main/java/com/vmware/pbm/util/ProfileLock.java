package com.vmware.pbm.util;

import com.vmware.vim.storage.common.util.SharedLock;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Serializes work per profile ID through a fixed pool of 64 lock shards. Distinct IDs whose hashes
 * land on the same shard block each other, and the same ID always maps to the same shard.
 */
public class ProfileLock {

   private static final int NUM_SHARDS = 64;
   private static final SharedLock _lock = new SharedLock(NUM_SHARDS);

   /**
    * Locks the profile based on the lock obtained from the shared lock
    * infrastructure
    *
    * @param profile profile ID to be locked
    */
   public static void lock(final String profile) {
      // Calls with a null ID throw before any lock is taken. Every lock must be paired with an
      // unlock of the same ID.
      _lock.lock(profile.hashCode());
   }

   /**
    * Unlocks the profile based on the lock obtained from the shared lock
    * infrastructure
    *
    * @param profile profile ID to be unlocked
    */
   public static void unlock(final String profile) {
      _lock.unlock(profile.hashCode());
   }

   /**
    * Locks the set of profiles based on the lock obtained from the shared lock
    * infrastructure
    *
    * @param profiles profile ID to be locked
    */
   public static void lock(final Set<String> profiles) {
      // The set is copied to a list for the shared lock; lock and unlock of a set must be given
      // the same members.
      List<String> vals = new ArrayList<>(profiles);
      _lock.lock(vals);
   }

   /**
    * Unlocks the set of profiles based on the lock obtained from the shared lock
    * infrastructure
    *
    * @param profiles profile ID to be unlocked
    */
   public static void unlock(final Set<String> profiles) {
      List<String> vals = new ArrayList<>(profiles);
      _lock.unlock(vals);
   }

}

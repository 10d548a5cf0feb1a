/*
 * Reads every capability-based profile through the injected PersistenceManager, logs them in
 * batches and returns the list unchanged. The no-argument constructor leaves the manager unset, so
 * the setter must run before any read.
 */
package com.vmware.sps.upgrade.destination.read;

import com.google.common.collect.Iterables;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpsDestinationKvDataReader implements SpsDestinationDataReader {

   private static final Logger log = LoggerFactory.getLogger(SpsDestinationKvDataReader.class);

   /**
    * Profiles per log entry; 1200 profiles log as batches of 500, 500 and 200.
    */
   private static final int BATCH_LOG_SIZE = 500;
   private PersistenceManager pbmPersistenceManager;

   public SpsDestinationKvDataReader() {
   }

   public void setPbmPersistenceManager(PersistenceManager pbmPersistenceManager) {
      this.pbmPersistenceManager = pbmPersistenceManager;
   }

   @Override
   public List<VersionedObject<CapabilityBasedProfile>> getAllCapabilityBasedProfiles() throws DestinationDataException {
      try {
         List<VersionedObject<CapabilityBasedProfile>> profiles = pbmPersistenceManager.getAllCapabilityBasedProfiles();

         int count = 1;
         // Iterables.partition yields consecutive sublists of up to 500, numbered from 1; an empty
         // list logs nothing.
         for (List<VersionedObject<CapabilityBasedProfile>> batch : Iterables.partition(profiles, BATCH_LOG_SIZE)) {
            log.info("[getAllCapabilityBasedProfiles] Storage profile data (Batch {}) : {}", count++, batch);
         }
         return profiles;
      } catch (Exception e) {
         log.error("[getAllCapabilityBasedProfiles] Failed to retrieve storage profile data!", e);
         throw new DestinationDataException(e);
      }
   }
}

package com.vmware.sps.pbm.placement;

import com.vmware.sps.vp.StorageIdInfo;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

/**
 * Wrapper class which holds all pertinent metadata for a placement hub during compatibility
 * checks.
 */
public class PlacementHubSubject {

   /**
    * The placement hub (datastore).
    */
   private final PlacementHub hub;

   /**
    * Storage info of the hub, which tells the vendor provider that serves it.
    */
   private StorageIdInfo storageInfo;

   /**
    * Correspondent cause if any error occurred while collecting the hub's data.
    */
   private Exception error;

   /**
    * @param hub the placement hub
    */
   public PlacementHubSubject(PlacementHub hub) {
      // Only the hub is required. storageInfo and error start as null and are set independently,
      // and nothing here keeps them exclusive.
      this.hub = hub;
   }

   public PlacementHub getHub() {
      return hub;
   }

   /**
    * This is null until setStorageInfo is called.
    */
   public StorageIdInfo getStorageInfo() {
      return storageInfo;
   }

   public void setStorageInfo(StorageIdInfo storageInfo) {
      this.storageInfo = storageInfo;
   }

   /**
    * This is null unless an error was recorded while collecting the hub's data.
    */
   public Exception getError() {
      return error;
   }

   public void setError(Exception error) {
      this.error = error;
   }

   @Override
   public String toString() {
      // The error is printed through its own toString, so its class and message show, not its
      // stack trace.
      return "PlacementHubSubject [hub=" + hub + ", storageInfo=" + storageInfo + ", error="
            + error + "]";
   }
}

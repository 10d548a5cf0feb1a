package com.vmware.pbm.util;

import com.google.common.base.Preconditions;
import com.vmware.pbm.persist.model.FcdInfo;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility functions for working with FCDs.
 */
public final class FcdUtils {

   /** Private constructor for utility class. */
   private FcdUtils() { }

   /**
    * Takes a map from VM disk to FCD id and creates a map from FCD ID
    * to a set of VM disks.
    *
    * @param diskToFcd Map from VM disk  to FCD id.
    * @return Map from FCD id to a collection of VM disks
    */
   public static Map<String, Set<String>> aggregateFcdToDisksMap(
         Map<String, String> diskToFcd) {
      Preconditions.checkArgument(diskToFcd != null, "Null diskToFcd parameter received.");
      // create a map from fcdId to vmdisk set
      Map<String, Set<String>> fcdToDisks = new HashMap<>(diskToFcd.size());

      // Disks sharing one FCD id end up in the same set; a duplicate disk key cannot occur because
      // the input is a map.
      for (Map.Entry<String, String> entry : diskToFcd.entrySet()) {
         String fcdId = entry.getValue();
         String diskKey = entry.getKey();
         // The set is created on the first sighting of an FCD id, so every set in the result holds
         // at least one disk.
         if (!fcdToDisks.containsKey(fcdId)) {
            fcdToDisks.put(fcdId, new HashSet<>());
         }
         Set<String> disks = fcdToDisks.get(fcdId);
         disks.add(diskKey);
      }

      return fcdToDisks;
   }

   /**
    * Takes a map from disk key to FCD id and a map from disk to datastore moref
    * and constructs a map from FCD id to datastore moref.
    *
    * @param diskToFcd Map from disk key to FCD id
    * @param diskToDatastore Map from disk key to the datastore it belongs.
    * @return Map from FCD id to datastore moref.
    */
   public static Map<String, ManagedObjectReference> getFcdToDatastore(
         Map<String, String> diskToFcd,
         Map<ServerObjectRef, ManagedObjectReference> diskToDatastore) {
      Preconditions.checkArgument(diskToFcd != null, "Null diskToFcd parameter received.");
      Preconditions.checkArgument(diskToDatastore != null,
            "Null diskToDatastore parameter received.");
      // The loop runs over diskToDatastore rather than diskToFcd, so disks missing from
      // diskToDatastore contribute nothing to the result.
      Map<String, ManagedObjectReference> fcdToDatastore = new HashMap<>(diskToDatastore.size());

      for (Map.Entry<ServerObjectRef, ManagedObjectReference> entry : diskToDatastore.entrySet()) {
         ServerObjectRef diskSor = entry.getKey();
         ManagedObjectReference datastore = entry.getValue();

         // A disk missing from diskToFcd yields a null FCD id, and that null becomes a key in the
         // result. When two disks share an FCD, the datastore visited last wins.
         String fcdId = diskToFcd.get(diskSor.getKey());
         fcdToDatastore.put(fcdId, datastore);
      }
      return fcdToDatastore;
   }

   /**
    * Return a map from FCD id to FcdInfo.
    *
    * @param fcdInfos A collection of FcdInfo objects
    * @return Returns a Map from FCD id to FcdInfo
    */
   public static Map<String, FcdInfo> getFcdIdToFcdInfo(Collection<FcdInfo> fcdInfos) {
      Preconditions.checkArgument(fcdInfos != null, "Null fcdInfos parameter received.");
      Map<String, FcdInfo> idToFcdInfo = new HashMap<>();
      for (FcdInfo fcdInfo : fcdInfos) {
         // When two FcdInfo objects share an id, the later one in iteration order replaces the
         // earlier.
         idToFcdInfo.put(fcdInfo.getFcdId(), fcdInfo);
      }
      return idToFcdInfo;
   }

   /**
    * Given a collection of FcdInfo objects it returns a Map from FCD id to datastore url.
    *
    * @param fcdInfos Collection of FcdInfo objects.
    * @return Map from FCD id to datastore url.
    */
   public static Map<String, String> getFcdDsUrlMap(Collection<FcdInfo> fcdInfos) {
      Preconditions.checkArgument(fcdInfos != null, "Null fcdInfos parameter received.");
      Map<String, String> idToDsUrl = new HashMap<>(fcdInfos.size());
      for (FcdInfo fcdInfo : fcdInfos) {
         // A datastore URL can be null here and is stored as it is; a repeated FCD id keeps the
         // last URL.
         idToDsUrl.put(fcdInfo.getFcdId(), fcdInfo.getDatastoreUrl());
      }
      return idToDsUrl;
   }
}

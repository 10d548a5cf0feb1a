/*
 * Stand-in for the storage common library's DatastoreType: the datastore types that policies
 * treat apart, with the type strings the inventory reports for them (compared ignoring case).
 * Datastores of any other type (VMFS, NFS, ...) are legacy datastores.
 */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.binding.pbm.placement.PlacementHub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum DatastoreType {
   VSAN("vsan"),
   VVOL("VVOL"),
   PMEM("PMEM");

   private final String _value;

   DatastoreType(String value) {
      _value = value;
   }

   /** @return the type string of the inventory */
   public String getValue() {
      return _value;
   }

   /** @return whether the type string names this type */
   public boolean is(String type) {
      return _value.equalsIgnoreCase(type);
   }

   /** @return whether the type string names a legacy datastore: none of vSAN, VVol and PMem */
   public static boolean isLegacy(String type) {
      for (DatastoreType t : values()) {
         if (t.is(type)) {
            return false;
         }
      }
      return true;
   }

   /**
    * @param hubs hubs to choose from
    * @param dsTypeMap datastore type string by hub id
    * @return the hubs of this type, by hub id, in the order given
    */
   public Map<String, PlacementHub> getHubMap(List<PlacementHub> hubs, Map<String, String> dsTypeMap) {
      Map<String, PlacementHub> result = new LinkedHashMap<>();
      for (PlacementHub hub : hubs) {
         if (is(dsTypeMap.get(hub.getHubId()))) {
            result.put(hub.getHubId(), hub);
         }
      }
      return result;
   }

   /**
    * Splits the hubs into those of this type and the rest, each in the order given.
    *
    * @param hubs hubs to split
    * @param dsTypeMap datastore type string by hub id
    * @param matched receives the hubs of this type
    * @param unmatched receives the other hubs
    */
   public void spliceHubs(List<PlacementHub> hubs, Map<String, String> dsTypeMap,
         List<PlacementHub> matched, List<PlacementHub> unmatched) {
      for (PlacementHub hub : hubs) {
         if (is(dsTypeMap.get(hub.getHubId()))) {
            matched.add(hub);
         } else {
            unmatched.add(hub);
         }
      }
   }
}

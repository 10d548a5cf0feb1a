/*
 * Stand-in for the vAPI PBM bindings: the capacity of one datastore.
 */
package com.vmware.api.pbm.placement;

public class DatastoreCapacityInfo {

   private String datastore;
   private String name;
   private String type;
   private long totalCapacity;
   private long totalFreeCapacity;

   public String getDatastore() {
      return datastore;
   }

   public void setDatastore(String datastore) {
      this.datastore = datastore;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public long getTotalCapacity() {
      return totalCapacity;
   }

   public void setTotalCapacity(long totalCapacity) {
      this.totalCapacity = totalCapacity;
   }

   public long getTotalFreeCapacity() {
      return totalFreeCapacity;
   }

   public void setTotalFreeCapacity(long totalFreeCapacity) {
      this.totalFreeCapacity = totalFreeCapacity;
   }
}

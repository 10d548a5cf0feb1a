/*
 * Stand-in for the vAPI PBM bindings: the capacity of the datastores of a cluster that are
 * compatible with a profile.
 */
package com.vmware.api.pbm.placement;

import java.util.List;

public class ProfileCapacityInfoForCluster {

   private String clusterIdToProfileId;
   private String clusterId;
   private String profileId;
   private String profileName;
   private long totalCapacity;
   private long totalFreeCapacity;
   private List<DatastoreCapacityInfo> datastores;

   public String getClusterIdToProfileId() {
      return clusterIdToProfileId;
   }

   public void setClusterIdToProfileId(String clusterIdToProfileId) {
      this.clusterIdToProfileId = clusterIdToProfileId;
   }

   public String getClusterId() {
      return clusterId;
   }

   public void setClusterId(String clusterId) {
      this.clusterId = clusterId;
   }

   public String getProfileId() {
      return profileId;
   }

   public void setProfileId(String profileId) {
      this.profileId = profileId;
   }

   public String getProfileName() {
      return profileName;
   }

   public void setProfileName(String profileName) {
      this.profileName = profileName;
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

   public List<DatastoreCapacityInfo> getDatastores() {
      return datastores;
   }

   public void setDatastores(List<DatastoreCapacityInfo> datastores) {
      this.datastores = datastores;
   }
}

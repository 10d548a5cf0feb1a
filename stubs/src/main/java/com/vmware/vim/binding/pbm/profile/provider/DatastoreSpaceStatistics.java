/*
 * Stand-in for the PBM binding type pbm.profile.provider.DatastoreSpaceStatistics: the space of a
 * storage container that the objects of a profile take, as SMS reports it.
 */
package com.vmware.vim.binding.pbm.profile.provider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class DatastoreSpaceStatistics extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private String profileId;
   private long totalInMB;
   private long freeInMB;
   private long usedInMB;

   public DatastoreSpaceStatistics() {
   }

   public String getProfileId() {
      return profileId;
   }

   public void setProfileId(String profileId) {
      this.profileId = profileId;
   }

   public long getTotalInMB() {
      return totalInMB;
   }

   public void setTotalInMB(long totalInMB) {
      this.totalInMB = totalInMB;
   }

   public long getFreeInMB() {
      return freeInMB;
   }

   public void setFreeInMB(long freeInMB) {
      this.freeInMB = freeInMB;
   }

   public long getUsedInMB() {
      return usedInMB;
   }

   public void setUsedInMB(long usedInMB) {
      this.usedInMB = usedInMB;
   }
}

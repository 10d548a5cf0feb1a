/*
 * Stand-in for the vAPI PBM bindings: the ID of a profile.
 */
package com.vmware.api.pbm.profile;

public class ProfileId {

   private String uniqueId;

   public String getUniqueId() {
      return uniqueId;
   }

   public void setUniqueId(String uniqueId) {
      this.uniqueId = uniqueId;
   }
}

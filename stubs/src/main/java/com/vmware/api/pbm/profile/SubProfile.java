/*
 * Stand-in for the vAPI PBM bindings: a sub-profile (rule set) of a storage profile.
 */
package com.vmware.api.pbm.profile;

public class SubProfile {

   private String name;
   private Boolean forceProvision;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Boolean getForceProvision() {
      return forceProvision;
   }

   public void setForceProvision(Boolean forceProvision) {
      this.forceProvision = forceProvision;
   }
}

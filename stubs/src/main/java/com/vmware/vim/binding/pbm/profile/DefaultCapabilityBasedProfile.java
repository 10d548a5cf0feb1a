/*
 * Stand-in for the PBM binding type pbm.profile.DefaultCapabilityBasedProfile.
 */
package com.vmware.vim.binding.pbm.profile;

public class DefaultCapabilityBasedProfile extends CapabilityBasedProfile {

   private static final long serialVersionUID = 1L;

   public String[] vvolType;
   public String containerId;

   public DefaultCapabilityBasedProfile() {
   }

   public String[] getVvolType() {
      return vvolType;
   }

   public void setVvolType(String[] vvolType) {
      this.vvolType = vvolType;
   }

   public String getContainerId() {
      return containerId;
   }

   public void setContainerId(String containerId) {
      this.containerId = containerId;
   }
}

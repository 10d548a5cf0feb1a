/*
 * Stand-in for the PBM binding type pbm.profile.DefaultProfileInfo.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.placement.PlacementHub;

public class DefaultProfileInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public PlacementHub[] datastores;
   public Profile defaultProfile;

   public DefaultProfileInfo() {
   }

   public DefaultProfileInfo(PlacementHub[] datastores, Profile defaultProfile) {
      this.datastores = datastores;
      this.defaultProfile = defaultProfile;
   }

   public PlacementHub[] getDatastores() {
      return datastores;
   }

   public void setDatastores(PlacementHub[] datastores) {
      this.datastores = datastores;
   }

   public Profile getDefaultProfile() {
      return defaultProfile;
   }

   public void setDefaultProfile(Profile defaultProfile) {
      this.defaultProfile = defaultProfile;
   }
}

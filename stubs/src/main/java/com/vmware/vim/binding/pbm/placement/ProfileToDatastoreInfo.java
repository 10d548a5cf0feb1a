/*
 * Stand-in for the PBM binding type pbm.placement.ProfileToDatastoreInfo.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ProfileToDatastoreInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ProfileInfo profile;
   public PlacementHub[] datastores;

   public ProfileToDatastoreInfo() {
   }

   public ProfileInfo getProfile() {
      return profile;
   }

   public void setProfile(ProfileInfo profile) {
      this.profile = profile;
   }

   public PlacementHub[] getDatastores() {
      return datastores;
   }

   public void setDatastores(PlacementHub[] datastores) {
      this.datastores = datastores;
   }

   public static class ProfileInfo extends DataObjectImpl {

      private static final long serialVersionUID = 1L;

      public String uniqueId;
      public String name;

      public ProfileInfo() {
      }

      public String getUniqueId() {
         return uniqueId;
      }

      public void setUniqueId(String uniqueId) {
         this.uniqueId = uniqueId;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }
}

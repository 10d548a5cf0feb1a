/*
 * Stand-in for the PBM binding type pbm.placement.PlacementHub.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class PlacementHub extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String hubType;
   public String hubId;

   public PlacementHub() {
   }

   public PlacementHub(String hubType, String hubId) {
      this.hubType = hubType;
      this.hubId = hubId;
   }

   public String getHubType() {
      return hubType;
   }

   public void setHubType(String hubType) {
      this.hubType = hubType;
   }

   public String getHubId() {
      return hubId;
   }

   public void setHubId(String hubId) {
      this.hubId = hubId;
   }
}

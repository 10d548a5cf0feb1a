/*
 * Stand-in for the PBM binding type pbm.placement.PlacementHubInfo.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class PlacementHubInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public PlacementHub hub;
   public String hubType;

   public PlacementHubInfo() {
   }

   public PlacementHubInfo(PlacementHub hub, String hubType) {
      this.hub = hub;
      this.hubType = hubType;
   }

   public PlacementHub getHub() {
      return hub;
   }

   public void setHub(PlacementHub hub) {
      this.hub = hub;
   }

   public String getHubType() {
      return hubType;
   }

   public void setHubType(String hubType) {
      this.hubType = hubType;
   }
}

/*
 * Stand-in for the PBM binding type pbm.fault.CompatibilityCheckFault.
 */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.placement.PlacementHub;

public class CompatibilityCheckFault extends PBMFault {

   private static final long serialVersionUID = 1L;

   private PlacementHub hub;

   public CompatibilityCheckFault() {
   }

   public CompatibilityCheckFault(PlacementHub hub) {
      this.hub = hub;
   }

   public PlacementHub getHub() {
      return hub;
   }

   public void setHub(PlacementHub hub) {
      this.hub = hub;
   }
}

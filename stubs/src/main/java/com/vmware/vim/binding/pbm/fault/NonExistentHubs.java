/*
 * Stand-in for the PBM binding type pbm.fault.NonExistentHubs.
 */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.pbm.placement.PlacementHub;

public class NonExistentHubs extends PBMFault {

   private static final long serialVersionUID = 1L;

   private PlacementHub[] hubs;

   public NonExistentHubs() {
   }

   public PlacementHub[] getHubs() {
      return hubs;
   }

   public void setHubs(PlacementHub[] hubs) {
      this.hubs = hubs;
   }
}

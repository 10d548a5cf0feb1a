/*
 * Stand-in for the PBM binding type pbm.placement.CapacityRequirement.
 */
package com.vmware.vim.binding.pbm.placement;

public class CapacityRequirement extends Requirement {

   private static final long serialVersionUID = 1L;

   public CapacityRequirement() {
   }
}

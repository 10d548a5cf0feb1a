/*
 * Stand-in for the PBM binding type pbm.placement.CapabilityConstraintsRequirement.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.pbm.profile.CapabilityConstraints;

public class CapabilityConstraintsRequirement extends Requirement {

   private static final long serialVersionUID = 1L;

   public CapabilityConstraints constraints;

   public CapabilityConstraintsRequirement() {
   }

   public CapabilityConstraints getConstraints() {
      return constraints;
   }

   public void setConstraints(CapabilityConstraints constraints) {
      this.constraints = constraints;
   }
}

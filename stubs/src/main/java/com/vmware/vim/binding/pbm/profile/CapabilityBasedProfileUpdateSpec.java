/*
 * Stand-in for the PBM binding type pbm.profile.CapabilityBasedProfileUpdateSpec.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class CapabilityBasedProfileUpdateSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String name;
   public String description;
   public CapabilityConstraints constraints;

   public CapabilityBasedProfileUpdateSpec() {
   }

   public CapabilityBasedProfileUpdateSpec(String name, String description,
         CapabilityConstraints constraints) {
      this.name = name;
      this.description = description;
      this.constraints = constraints;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public CapabilityConstraints getConstraints() {
      return constraints;
   }

   public void setConstraints(CapabilityConstraints constraints) {
      this.constraints = constraints;
   }
}

/*
 * Stand-in for the PBM binding type pbm.profile.CapabilityBasedProfileCreateSpec.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class CapabilityBasedProfileCreateSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String name;
   public String description;
   public String category;
   public ResourceType resourceType;
   public CapabilityConstraints constraints;

   public CapabilityBasedProfileCreateSpec() {
   }

   public CapabilityBasedProfileCreateSpec(String name, String description, String category,
         ResourceType resourceType, CapabilityConstraints constraints) {
      this.name = name;
      this.description = description;
      this.category = category;
      this.resourceType = resourceType;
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

   public String getCategory() {
      return category;
   }

   public void setCategory(String category) {
      this.category = category;
   }

   public ResourceType getResourceType() {
      return resourceType;
   }

   public void setResourceType(ResourceType resourceType) {
      this.resourceType = resourceType;
   }

   public CapabilityConstraints getConstraints() {
      return constraints;
   }

   public void setConstraints(CapabilityConstraints constraints) {
      this.constraints = constraints;
   }
}

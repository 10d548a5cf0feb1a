/*
 * Stand-in for the PBM binding type pbm.profile.ResourceType.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ResourceType extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String resourceType;

   public ResourceType() {
   }

   public ResourceType(String resourceType) {
      this.resourceType = resourceType;
   }

   public String getResourceType() {
      return resourceType;
   }

   public void setResourceType(String resourceType) {
      this.resourceType = resourceType;
   }
}

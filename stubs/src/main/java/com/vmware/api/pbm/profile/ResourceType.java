/*
 * Stand-in for the vAPI PBM bindings: the resource type of profiles, e.g. "STORAGE".
 */
package com.vmware.api.pbm.profile;

public class ResourceType {

   private String resourceType;

   public String getResourceType() {
      return resourceType;
   }

   public void setResourceType(String resourceType) {
      this.resourceType = resourceType;
   }
}

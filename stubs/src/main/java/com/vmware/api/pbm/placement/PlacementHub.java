/*
 * Stand-in for the vAPI PBM bindings: a placement hub (a datastore), named by its ID and type.
 */
package com.vmware.api.pbm.placement;

public class PlacementHub {

   private String hubId;
   private String hubType;

   public String getHubId() {
      return hubId;
   }

   public void setHubId(String hubId) {
      this.hubId = hubId;
   }

   public String getHubType() {
      return hubType;
   }

   public void setHubType(String hubType) {
      this.hubType = hubType;
   }
}

package com.vmware.sps.persistence.model;

import java.io.Serializable;

/**
 * A data holder class mapping a VP url to its Id.
 */
public class VpUrlToIdMap implements Serializable {
   private static final long serialVersionUID = 1L;

   // URL of the VP
   private String vpUrl;

   private String vpId;

   public String getVpUrl() {
      return vpUrl;
   }

   public void setVpUrl(String vpUrl) {
      this.vpUrl = vpUrl;
   }

   public String getVpId() {
      return vpId;
   }

   public void setVpId(String vpId) {
      this.vpId = vpId;
   }

   /**
    * Output reads "[VP_URL: x[  VP_ID: y]" with one closing bracket; log parsers must match this
    * exact shape.
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[VP_URL: ").append(vpUrl).append("[  VP_ID: ").append(vpId).append("]");
      return sb.toString();
   }
}

package com.vmware.sps.vp;

import java.io.Serializable;

/**
 * Represents info of the I/O filter capability retrieved from a VASA provider
 */
public class IoFilterCapabilityInfo implements Serializable {
   /*
    * The serialVersionUID field is required. A JVM doesn't care about its value, but it is used during
    * deserialization to verify that the sender and receiver of a serialized object have loaded classes for that object
    * that are compatible with respect to serialization.
    *
    * Should be updated whenever any changes are made to class fields.
    */
   private static final long serialVersionUID = 1L;

   // ID of the I/O filter capability
   private String capabilityId;

   // ID of the I/O filter provider (vib) for which this
   // I/O Filter capability was retrieved
   private String vibId;

   // ID of the VASA provider from which this I/O filter capability was retrieved
   private String vpId;

   /**
    * All three fields are stored as given, with no null checks; toString prints a null field as
    * "null".
    */
   public IoFilterCapabilityInfo(String capabilityId, String vibId, String vpId) {

      this.capabilityId = capabilityId;
      this.vibId = vibId;
      this.vpId = vpId;
   }

   public String getCapabilityId() {
      return capabilityId;
   }

   public void setCapabilityId(String capabilityId) {
      this.capabilityId = capabilityId;
   }

   public String getVibId() {
      return vibId;
   }

   public void setVibId(String vibId) {
      this.vibId = vibId;
   }

   /**
    * vpId has no setter, so it stays as set by the constructor.
    */
   public String getVpId() {
      return vpId;
   }

   /**
    * The output is used only for logging, in the form "capabilityId = X vibId = Y vpId = Z".
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("capabilityId = ");
      sb.append(capabilityId);
      sb.append(" vibId = ");
      sb.append(vibId);
      sb.append(" vpId = ");
      sb.append(vpId);
      return sb.toString();
   }

}

package com.vmware.pbm.persist.model;

import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;

import java.io.Serializable;

/**
 * The capability metadata that a vendor provider registered for one of its schemas. Records are
 * keyed by the provider ID and the schema ID.
 */
public class VpCapabilityObjectMetadataInfo implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * All three fields start as null. The record is keyed by vpId and schemaId, so set both before
    * it is stored.
    */
   private String vpId;
   private String schemaId;
   private CapabilityObjectMetadataInfo capabilityObjectMetadataInfo;

   public String getVpId() {
      return vpId;
   }

   public void setVpId(String vpId) {
      this.vpId = vpId;
   }

   public String getSchemaId() {
      return schemaId;
   }

   public void setSchemaId(String schemaId) {
      this.schemaId = schemaId;
   }

   /**
    * This returns null if the setter was never called.
    */
   public CapabilityObjectMetadataInfo getCapabilityObjectMetadataInfo() {
      return capabilityObjectMetadataInfo;
   }

   public void setCapabilityObjectMetadataInfo(
         CapabilityObjectMetadataInfo capabilityObjectMetadataInfo) {
      this.capabilityObjectMetadataInfo = capabilityObjectMetadataInfo;
   }
}

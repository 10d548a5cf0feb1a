/*
 * Stand-in for the PBM binding type pbm.capability.provider.CapabilityObjectMetadataInfo.
 */
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class CapabilityObjectMetadataInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String resourceType;
   public CapabilityObjectSchema[] capabilitySchema;

   public CapabilityObjectMetadataInfo() {
   }

   public CapabilityObjectMetadataInfo(String resourceType,
         CapabilityObjectSchema[] capabilitySchema) {
      this.resourceType = resourceType;
      this.capabilitySchema = capabilitySchema;
   }

   public String getResourceType() {
      return resourceType;
   }

   public void setResourceType(String resourceType) {
      this.resourceType = resourceType;
   }

   public CapabilityObjectSchema[] getCapabilitySchema() {
      return capabilitySchema;
   }

   public void setCapabilitySchema(CapabilityObjectSchema[] capabilitySchema) {
      this.capabilitySchema = capabilitySchema;
   }
}

/*
 * Stand-in for the PBM binding type pbm.capability.provider.CapabilityProviderInfo.
 */
package com.vmware.vim.binding.pbm.capability.provider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class CapabilityProviderInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String providerUuid;
   public String schemaId;

   public CapabilityProviderInfo() {
   }

   public CapabilityProviderInfo(String providerUuid, String schemaId) {
      this.providerUuid = providerUuid;
      this.schemaId = schemaId;
   }

   public String getProviderUuid() {
      return providerUuid;
   }

   public void setProviderUuid(String providerUuid) {
      this.providerUuid = providerUuid;
   }

   public String getSchemaId() {
      return schemaId;
   }

   public void setSchemaId(String schemaId) {
      this.schemaId = schemaId;
   }
}

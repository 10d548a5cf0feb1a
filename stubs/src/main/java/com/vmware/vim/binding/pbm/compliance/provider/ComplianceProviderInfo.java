/*
 * Stand-in for the PBM binding type pbm.compliance.provider.ComplianceProviderInfo.
 */
package com.vmware.vim.binding.pbm.compliance.provider;

import com.vmware.vim.binding.pbm.association.AssociationMetadata;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ComplianceProviderInfo extends ProviderInfo {

   private static final long serialVersionUID = 1L;

   public AssociationMetadata metadata;

   public ComplianceProviderInfo() {
   }

   public ComplianceProviderInfo(String uniqueId, String location, String description,
         AssociationMetadata metadata, ManagedObjectReference provider) {
      setUniqueId(uniqueId);
      setLocation(location);
      setDescription(description);
      this.metadata = metadata;
      setProvider(provider);
   }

   public AssociationMetadata getMetadata() {
      return metadata;
   }

   public void setMetadata(AssociationMetadata metadata) {
      this.metadata = metadata;
   }
}

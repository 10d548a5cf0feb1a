/*
 * Stand-in for the PBM binding type pbm.association.provider.AssociationProviderInfo.
 */
package com.vmware.vim.binding.pbm.association.provider;

import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class AssociationProviderInfo extends ProviderInfo {

   private static final long serialVersionUID = 1L;

   public AssociationProviderInfo() {
   }

   public AssociationProviderInfo(String uniqueId, String location, String description,
         ManagedObjectReference provider) {
      setUniqueId(uniqueId);
      setLocation(location);
      setDescription(description);
      setProvider(provider);
   }
}

package com.vmware.pbm.profile;

import com.vmware.vim.binding.pbm.association.AssociationProviderRegistry;
import com.vmware.vim.binding.pbm.association.provider.AssociationProviderInfo;

import java.util.List;

/**
 * This interface defines association provider registry service operations.
 * It supports registration and unregistration of
 * association providers.
 */
public interface AssociationProviderRegistryService extends
      AssociationProviderRegistry {
   /**
    * Retrieve information about registered association providers.
    * @return Association providers.
    */
   List<AssociationProviderInfo> fetchProviderInfo();

}

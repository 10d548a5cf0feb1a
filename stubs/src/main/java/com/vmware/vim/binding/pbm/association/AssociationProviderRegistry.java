/*
 * Stand-in for the PBM binding type pbm.association.AssociationProviderRegistry.
 */
package com.vmware.vim.binding.pbm.association;

import com.vmware.vim.binding.pbm.association.provider.AssociationProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface AssociationProviderRegistry extends ManagedObject {

   void registerAssociationProvider(AssociationProviderInfo providerInfo, Future<Void> future);

   void unregisterAssociationProvider(String providerUid, Future<Void> future);
}

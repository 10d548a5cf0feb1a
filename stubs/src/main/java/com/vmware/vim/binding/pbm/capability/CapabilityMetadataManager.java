/*
 * Stand-in for the PBM binding type pbm.capability.CapabilityMetadataManager.
 */
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataInfo;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface CapabilityMetadataManager extends ManagedObject {

   void registerCapabilityMetadata(CapabilityProviderInfo providerInfo,
         CapabilityObjectMetadataInfo capabilityMetadata, Future<Void> f);

   void unregisterCapabilityMetadata(CapabilityProviderInfo providerInfo, Future<Void> f);

   void removeAllCapabilityMetadataDocuments(Future<Boolean> f);

   void queryAtomFeedQsProviderIds(Future<String[]> future);

   void queryProviderIds(Future<String[]> f);
}

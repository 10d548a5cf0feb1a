/*
 * Stand-in for the binding managed object dataservice.provider.ProviderManager.
 */
package com.vmware.vim.binding.dataservice.provider;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ProviderManager extends ManagedObject {

   void registerProvider(ProviderConfiguration config, Future<Void> result);

   void unregisterProvider(String providerUuid, Future<Void> result);

   void retrieveProviderConfig(String providerUuid, Future<ProviderConfiguration> result);

   void retrieveProviderConfigsByProduct(String product, Future<ProviderConfiguration[]> result);
}

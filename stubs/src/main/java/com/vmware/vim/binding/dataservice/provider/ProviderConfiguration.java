/*
 * Stand-in for the binding data type dataservice.provider.ProviderConfiguration.
 */
package com.vmware.vim.binding.dataservice.provider;

import com.vmware.vim.binding.vmodl.DataObject;

import java.net.URI;

public interface ProviderConfiguration extends DataObject {

   String getProduct();

   void setProduct(String product);

   URI getProviderFeed();

   void setProviderFeed(URI providerFeed);

   String getProviderKind();

   void setProviderKind(String providerKind);

   String getProviderUuid();

   void setProviderUuid(String providerUuid);
}

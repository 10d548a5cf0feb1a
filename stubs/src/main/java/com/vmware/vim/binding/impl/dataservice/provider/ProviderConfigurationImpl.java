/*
 * Stand-in for the data class of dataservice.provider.ProviderConfiguration.
 */
package com.vmware.vim.binding.impl.dataservice.provider;

import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

import java.net.URI;

public class ProviderConfigurationImpl extends DataObjectImpl implements ProviderConfiguration {

   private static final long serialVersionUID = 1L;

   private String product;
   private URI providerFeed;
   private String providerKind;
   private String providerUuid;

   @Override
   public String getProduct() {
      return product;
   }

   @Override
   public void setProduct(String product) {
      this.product = product;
   }

   @Override
   public URI getProviderFeed() {
      return providerFeed;
   }

   @Override
   public void setProviderFeed(URI providerFeed) {
      this.providerFeed = providerFeed;
   }

   @Override
   public String getProviderKind() {
      return providerKind;
   }

   @Override
   public void setProviderKind(String providerKind) {
      this.providerKind = providerKind;
   }

   @Override
   public String getProviderUuid() {
      return providerUuid;
   }

   @Override
   public void setProviderUuid(String providerUuid) {
      this.providerUuid = providerUuid;
   }
}

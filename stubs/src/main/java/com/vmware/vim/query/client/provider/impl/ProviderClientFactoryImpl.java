/*
 * Stand-in for the query-service provider client factory: opens sessions with the in-process
 * query service (there is one per process, whatever the address).
 */
package com.vmware.vim.query.client.provider.impl;

import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.query.client.provider.ProviderClientFactory;

import java.net.URI;

public class ProviderClientFactoryImpl implements ProviderClientFactory {

   @Override
   public ProviderClient createClient(URI serviceUri, ClientFactory.Configuration configuration) {
      return new ProviderClientImpl(configuration);
   }
}

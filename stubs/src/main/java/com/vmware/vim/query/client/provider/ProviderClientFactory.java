/*
 * Stand-in for the query-service provider client factory.
 */
package com.vmware.vim.query.client.provider;

import com.vmware.vim.query.client.ClientFactory;

import java.net.URI;

public interface ProviderClientFactory {

   ProviderClient createClient(URI serviceUri, ClientFactory.Configuration configuration);
}

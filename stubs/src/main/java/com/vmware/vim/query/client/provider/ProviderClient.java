/*
 * Stand-in for the query-service provider client: a session through which a provider registers,
 * posts its documents and queries the service.
 */
package com.vmware.vim.query.client.provider;

import com.vmware.vim.binding.dataservice.provider.ProviderManager;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.QueryDispatcher;

public interface ProviderClient extends Client {

   QueryDispatcher getQueryDispatcher();

   AtomFeedPoster getAtomFeedPoster();

   ProviderManager getProviderManager();

   /** @return the vmomi client for the service's managed objects (tags and categories) */
   com.vmware.vim.vmomi.client.Client getVmomiClient();

   TagManager getTagManager();

   /** Ends the session. */
   void close();
}

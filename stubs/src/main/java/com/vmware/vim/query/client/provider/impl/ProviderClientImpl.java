/*
 * Stand-in for the query-service provider client: a session with the in-process query service.
 * Its tags and categories are those of the VC stand-in, reached through the VC admin
 * (SSO) connection's vmomi client, which the start sets up.
 */
package com.vmware.vim.query.client.provider.impl;

import com.vmware.vim.binding.dataservice.provider.ProviderManager;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.QueryAuthenticationManager;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.impl.ClientSession;
import com.vmware.vim.query.client.impl.QueryDispatcherImpl;
import com.vmware.vim.query.client.impl.QueryService;
import com.vmware.vim.query.client.provider.AtomFeedPoster;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.query.core.provider.push.PushAtomFeed;
import com.vmware.vim.storage.common.util.VpxdSSOConnectionFactory;

final class ProviderClientImpl implements ProviderClient {

   private final QueryService _service = QueryService.getInstance();
   private final ClientSession _session;
   private final QueryDispatcher _dispatcher;
   private final ProviderManager _providerManager;

   ProviderClientImpl(ClientFactory.Configuration configuration) {
      _session = new ClientSession(configuration);
      _dispatcher = new QueryDispatcherImpl(_service, _session, this);
      _providerManager = new ProviderManagerImpl(_service, _session, this);
   }

   @Override
   public QueryAuthenticationManager getAuthenticationManager() {
      return _session;
   }

   @Override
   public QueryDispatcher getQueryDispatcher() {
      return _dispatcher;
   }

   @Override
   public AtomFeedPoster getAtomFeedPoster() {
      return new AtomFeedPoster() {
         @Override
         public void postFeed(PushAtomFeed feed) throws ClientException {
            _session.ensureSignedIn(ProviderClientImpl.this);
            _service.postFeed(feed);
         }
      };
   }

   @Override
   public ProviderManager getProviderManager() {
      return _providerManager;
   }

   @Override
   public com.vmware.vim.vmomi.client.Client getVmomiClient() {
      return VpxdSSOConnectionFactory.getAdminSSOConnection().getVmomiClient();
   }

   @Override
   public TagManager getTagManager() {
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType("TagManager");
      ref.setValue("TagManager");
      return getVmomiClient().createStub(TagManager.class, ref);
   }

   @Override
   public void close() {
      _session.close();
   }
}

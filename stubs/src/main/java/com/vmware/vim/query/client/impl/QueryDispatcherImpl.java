/*
 * Stand-in for the query-service client's query dispatcher: hands a signed-in session's queries
 * and feed requests to the in-process query service.
 */
package com.vmware.vim.query.client.impl;

import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.PropertyFilterSpec;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.ValueFilterSpec;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.core.provider.content.ContentAtomFeed;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;

import java.util.Map;

public class QueryDispatcherImpl implements QueryDispatcher {

   /** Options of the service itself, keyed by name in the options map of a query. */
   public enum InternalOption {
      /**
       * Bring the target provider's documents up to date before the query. Posted documents are
       * applied when posted, so the documents are always up to date.
       */
      SYNC_PROVIDER
   }

   private final QueryService _service;
   private final ClientSession _session;
   private final Client _client;

   public QueryDispatcherImpl(QueryService service, ClientSession session, Client client) {
      _service = service;
      _session = session;
      _client = client;
   }

   @Override
   public QueryResponse query(String query, Map<String, Object> options) throws ClientException {
      _session.ensureSignedIn(_client);
      return new QueryResponse(_service.query(query, options));
   }

   @Override
   public PullAtomFeed getProviderFeed(String providerUuid, long generation)
         throws ClientException {
      return getProviderFeed(providerUuid, null, generation);
   }

   @Override
   public PullAtomFeed getProviderFeed(String providerUuid, PropertyFilterSpec spec,
         long generation) throws ClientException {
      _session.ensureSignedIn(_client);
      return _service.getProviderFeed(providerUuid, spec, generation);
   }

   @Override
   public ContentAtomFeed getProviderContentFeed(String providerUuid, ValueFilterSpec spec,
         long generation, boolean withContent) throws ClientException {
      _session.ensureSignedIn(_client);
      return _service.getProviderContentFeed(providerUuid, spec, generation);
   }
}

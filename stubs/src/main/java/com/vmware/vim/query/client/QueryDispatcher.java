/*
 * Stand-in for the query-service client's query dispatcher: runs XQuery over the providers'
 * documents and hands out the providers' change feeds.
 */
package com.vmware.vim.query.client;

import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.core.provider.content.ContentAtomFeed;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;

import java.io.InputStream;
import java.util.Map;

public interface QueryDispatcher {

   /** Keys (by name) of the options map of {@link QueryDispatcher#query(String, Map)}. */
   enum QueryOption {
      /** Product of the providers whose documents the query sees (a String) */
      TARGET_SPECIFIC_PRODUCT,
      /** Uuid of the one provider whose documents the query sees (a String) */
      TARGET_SPECIFIC_UUID,
      /** Whether other query services are asked too (a Boolean); there are none in process */
      FEDERATED
   }

   /** The answer of a query: the serialized XML of the query's result. */
   final class QueryResponse {

      private final byte[] _content;

      public QueryResponse(byte[] content) {
         _content = content;
      }

      public InputStream getResponseStream() {
         return new java.io.ByteArrayInputStream(_content);
      }
   }

   QueryResponse query(String query, Map<String, Object> options) throws ClientException;

   /** @return the changes of the provider's documents after the given generation */
   PullAtomFeed getProviderFeed(String providerUuid, long generation) throws ClientException;

   /** @return the changes after the given generation of the document types the spec names */
   PullAtomFeed getProviderFeed(String providerUuid, PropertyFilterSpec spec, long generation)
         throws ClientException;

   /** @return the changes after the given generation of the documents the spec selects */
   ContentAtomFeed getProviderContentFeed(String providerUuid, ValueFilterSpec spec,
         long generation, boolean withContent) throws ClientException;
}

/*
 * Stand-in for the query-service provider's feed poster: posts a provider's document changes.
 */
package com.vmware.vim.query.client.provider;

import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.core.provider.push.PushAtomFeed;

public interface AtomFeedPoster {

   void postFeed(PushAtomFeed feed) throws ClientException;
}

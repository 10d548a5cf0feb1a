package com.vmware.pbm.qs;

import com.vmware.pbm.qs.exception.AuthenticationException;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.provider.ProviderClient;

/**
 * Query service provider client that can explicitly log in and log out,
 * e.g. to log in again after the credentials have expired.
 */

public interface AuthenticatingQsProviderClient extends ProviderClient {
   /**
    * Used to obtain fresh credentials, for example after a query reports that it is
    * unauthenticated.
    */
   public void login() throws AuthenticationException;

   public void logout() throws ClientException;
}

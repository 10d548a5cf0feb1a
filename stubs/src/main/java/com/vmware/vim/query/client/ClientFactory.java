/*
 * Stand-in for the query-service client factory; it holds the configuration a client is made
 * with.
 */
package com.vmware.vim.query.client;

public interface ClientFactory {

   /** How a client is set up. */
   interface Configuration {

      /** @return how the client signs in again when the service says it is not signed in */
      AuthenticationStrategy getAuthenticationStrategy();
   }
}

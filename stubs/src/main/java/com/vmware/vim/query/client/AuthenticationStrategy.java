/*
 * Stand-in for the query-service client's authentication strategy: what a client calls when the
 * service says the session is not signed in.
 */
package com.vmware.vim.query.client;

public interface AuthenticationStrategy {

   /** Signs the given client in. */
   void login(Client client);

   /** @return how many times {@link #login(Client)} is tried before a call fails */
   int getMaxLoginAttempts();
}

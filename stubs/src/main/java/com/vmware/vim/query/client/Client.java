/*
 * Stand-in for the query-service client: a session with the query service.
 */
package com.vmware.vim.query.client;

public interface Client {

   QueryAuthenticationManager getAuthenticationManager();
}

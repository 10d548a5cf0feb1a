/*
 * Stand-in for the query-service client's authentication manager: signs a client session in and
 * out.
 */
package com.vmware.vim.query.client;

import com.vmware.vim.query.client.exception.ClientException;

public interface QueryAuthenticationManager {

   /** A credential for {@link QueryAuthenticationManager#loginByToken()}. */
   interface AuthenticationToken {

      enum Type {
         TICKET
      }

      Type getType();

      String getData();
   }

   /** Signs in with a SAML token of the solution user and its private key. */
   void loginBySamlToken(Object samlToken, Object privateKey) throws ClientException;

   void setToken(AuthenticationToken token);

   /** Signs in with the token given by {@link #setToken(AuthenticationToken)}. */
   void loginByToken() throws ClientException;

   void logout() throws ClientException;
}

/*
 * Stand-in for a query-service client session's sign-in state. A login is accepted when it
 * brings a credential (a SAML token, or a token with data); a run can make the service refuse
 * every login with the system property qs.auth.refuse=true. Calls of a session that is not
 * signed in first sign in again through the configured authentication strategy.
 */
package com.vmware.vim.query.client.impl;

import com.vmware.vim.query.client.AuthenticationStrategy;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.QueryAuthenticationManager;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.exception.UnauthenticatedException;

public final class ClientSession implements QueryAuthenticationManager {

   /** System property: "true" makes the service refuse every login */
   public static final String REFUSE_PROPERTY = "qs.auth.refuse";

   private final ClientFactory.Configuration _configuration;
   private volatile boolean _signedIn;
   private volatile AuthenticationToken _token;

   public ClientSession(ClientFactory.Configuration configuration) {
      _configuration = configuration;
   }

   @Override
   public void loginBySamlToken(Object samlToken, Object privateKey) throws ClientException {
      if (samlToken == null || privateKey == null) {
         throw new UnauthenticatedException("A SAML token and its private key are required");
      }
      signIn();
   }

   @Override
   public void setToken(AuthenticationToken token) {
      _token = token;
   }

   @Override
   public void loginByToken() throws ClientException {
      AuthenticationToken token = _token;
      if (token == null || token.getType() == null || token.getData() == null
            || token.getData().isEmpty()) {
         throw new UnauthenticatedException("No token to log in with");
      }
      signIn();
   }

   private void signIn() throws UnauthenticatedException {
      if (Boolean.getBoolean(REFUSE_PROPERTY)) {
         _signedIn = false;
         throw new UnauthenticatedException("The query service refuses logins ("
               + REFUSE_PROPERTY + ")");
      }
      _signedIn = true;
   }

   @Override
   public void logout() throws ClientException {
      if (!_signedIn) {
         throw new UnauthenticatedException("The session is not logged in");
      }
      _signedIn = false;
   }

   /**
    * Ends the session: it is signed out, and a later call signs in again through the strategy.
    */
   public void close() {
      _signedIn = false;
   }

   /**
    * Makes sure the session is signed in, signing in through the configured strategy (up to its
    * number of attempts) if it is not.
    *
    * @throws UnauthenticatedException if the session is still not signed in
    */
   public void ensureSignedIn(Client client) throws UnauthenticatedException {
      if (_signedIn) {
         return;
      }
      AuthenticationStrategy strategy =
            _configuration == null ? null : _configuration.getAuthenticationStrategy();
      if (strategy != null) {
         for (int i = 0; i < strategy.getMaxLoginAttempts() && !_signedIn; i++) {
            try {
               strategy.login(client);
            } catch (RuntimeException e) {
               // the next attempt, if any, tries again
            }
         }
      }
      if (!_signedIn) {
         throw new UnauthenticatedException("The query service session is not logged in");
      }
   }
}

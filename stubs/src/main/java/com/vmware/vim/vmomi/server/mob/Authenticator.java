/*
 * Stand-in for the vmomi server runtime: checks a user name and password that a caller sends
 * (HTTP Basic, see http.Server) and hands back the auth data of the session, or null to
 * refuse.
 */
package com.vmware.vim.vmomi.server.mob;

import com.vmware.vim.vmomi.server.session.SessionAuthData;

public interface Authenticator {

   void authenticate(String username, String password, Future future);

   /** Where the authenticator delivers its answer. */
   interface Future {

      /** The auth data of the signed-in user; null when the credentials are refused. */
      void setSessionAuthData(SessionAuthData authData);
   }
}

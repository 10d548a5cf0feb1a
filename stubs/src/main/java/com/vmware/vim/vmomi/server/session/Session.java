/*
 * Stand-in for the vmomi server runtime: a caller's session with the server, kept across
 * calls by a cookie (see http.Server). It holds the auth data of the user who signed it in,
 * or null while nobody has.
 */
package com.vmware.vim.vmomi.server.session;

public class Session {

   private volatile SessionAuthData _authData;

   public SessionAuthData getAuthData() {
      return _authData;
   }

   public void setAuthData(SessionAuthData authData) {
      _authData = authData;
   }
}

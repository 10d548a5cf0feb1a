/*
 * Holds the user name of an authenticated session; closing the session does nothing and leaves the
 * name stored.
 */
package com.vmware.sps;

import com.vmware.vim.vmomi.server.session.SessionAuthData;

public class SessionAuthDataImpl implements SessionAuthData {

   private String _user;

   public SessionAuthDataImpl(String user) {
      _user = user;
   }

   @Override
   public String getUser() {
      return _user;
   }

   public void sessionClosed() {}
}

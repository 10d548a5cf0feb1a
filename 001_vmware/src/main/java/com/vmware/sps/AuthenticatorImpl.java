package com.vmware.sps;

import com.vmware.vim.vmomi.server.mob.Authenticator;

public class AuthenticatorImpl implements Authenticator {

   @Override
   public void authenticate(String username, String password, Future future) {
      // Accepts the user/password pair of the settings pbm.http.user and pbm.http.password (foo
      // and bar when not set). A null username throws NullPointerException.
      if (username.equals(System.getProperty("pbm.http.user", "foo"))
            && password.equals(System.getProperty("pbm.http.password", "bar"))) {
         future.setSessionAuthData(new SessionAuthDataImpl(username));
      } else {
         // A null auth data signals a failed login to the future.
         future.setSessionAuthData(null);
      }
   }
}

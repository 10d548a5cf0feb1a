package com.vmware.sps;

import com.vmware.vim.vmomi.server.mob.Authenticator;

public class AuthenticatorImpl implements Authenticator {

   @Override
   public void authenticate(String username, String password, Future future) {
      // Accepts one fixed user/password pair. A null username throws NullPointerException.
      if (username.equals("foo") && password.equals("bar")) {
         future.setSessionAuthData(new SessionAuthDataImpl("foo"));
      } else {
         // A null auth data signals a failed login to the future.
         future.setSessionAuthData(null);
      }
   }
}

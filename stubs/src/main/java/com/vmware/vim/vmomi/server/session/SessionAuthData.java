/*
 * Stand-in for the vmomi server runtime: what a session knows of the user who signed it in.
 */
package com.vmware.vim.vmomi.server.session;

public interface SessionAuthData {

   /** The signed-in user's name. */
   String getUser();
}

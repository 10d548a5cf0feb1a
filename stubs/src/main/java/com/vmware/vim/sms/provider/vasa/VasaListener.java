/*
 * Stand-in for SMS's VasaListener: told that the set of VASA providers or their data changed; the
 * provider concerned is read from SMS (last synced, last unregistered).
 */
package com.vmware.vim.sms.provider.vasa;

public interface VasaListener {

   void notifyChanges();
}

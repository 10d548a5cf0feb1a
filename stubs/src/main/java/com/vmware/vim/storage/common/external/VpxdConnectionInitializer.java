/*
 * Stand-in for the storage common library's VpxdConnectionInitializer: a bean that sets up the
 * administrator's connection to vCenter at start. Logging in to vCenter comes with the VC
 * stand-in (its own issue): until then it throws UnsupportedOperationException.
 */
package com.vmware.vim.storage.common.external;

public class VpxdConnectionInitializer {

   /** Logs the administrator in to vCenter. */
   public void initAdminVpxdConnection() {
      throw new UnsupportedOperationException(
            "Logging the administrator in to vCenter comes with the VC stand-in");
   }
}

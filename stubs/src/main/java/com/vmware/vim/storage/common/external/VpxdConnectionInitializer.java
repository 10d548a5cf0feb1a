/*
 * Stand-in for the storage common library's VpxdConnectionInitializer: a bean that sets up the
 * administrator's connection to vCenter at start (see VpxdSSOConnection).
 */
package com.vmware.vim.storage.common.external;

import com.vmware.vim.storage.common.util.VpxdSSOConnectionFactory;

public class VpxdConnectionInitializer {

   /** Logs the administrator in to vCenter. */
   public void initAdminVpxdConnection() {
      VpxdSSOConnectionFactory.getAdminSSOConnection().connect();
   }
}

/*
 * Stand-in for the storage common library's VpxdSSOConnectionFactory: hands out the
 * administrator's connection to vCenter, one per process (see VpxdSSOConnection).
 */
package com.vmware.vim.storage.common.util;

public final class VpxdSSOConnectionFactory {

   private static final VpxdSSOConnection ADMIN = new VpxdSSOConnection();

   public static VpxdSSOConnection getAdminSSOConnection() {
      return ADMIN;
   }
}

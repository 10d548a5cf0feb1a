/*
 * Stand-in for the storage common library's VpxdConfig: facts about the vCenter this service
 * belongs to.
 */
package com.vmware.vim.storage.common.util;

public final class VpxdConfig {

   /** @return vCenter's instance UUID, from the administrator's connection */
   public static String getVpxdGuid() {
      return VpxdSSOConnectionFactory.getAdminSSOConnection().getVpxInstanceUuid();
   }
}

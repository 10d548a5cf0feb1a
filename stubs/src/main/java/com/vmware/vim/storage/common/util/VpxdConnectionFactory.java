/*
 * Stand-in for the storage common library's VpxdConnectionFactory: sets up and hands out the
 * process's connection to vCenter as an extension (see VpxdConnection).
 */
package com.vmware.vim.storage.common.util;

public final class VpxdConnectionFactory {

   private static volatile VpxdConnection _admin;

   /** Sets up the connection with the key store; it replaces any earlier one. */
   public static VpxdConnection initAdminConnection(KeyStoreConfig keyStoreConfig) {
      VpxdConnection connection = new VpxdConnection(keyStoreConfig);
      _admin = connection;
      return connection;
   }

   /**
    * @return the connection set up by initAdminConnection
    * @throws IllegalStateException when none is set up
    */
   public static VpxdConnection getAdminConnection() {
      VpxdConnection connection = _admin;
      if (connection == null) {
         throw new IllegalStateException("No vCenter extension connection is set up");
      }
      return connection;
   }
}

/*
 * Stand-in for the storage common library's VpxdConnection: a connection to vCenter (vpxd) as a
 * registered extension, with the key store of the extension's certificate. Reaching vCenter
 * comes with the VC stand-in (its own issue): until then connecting throws
 * UnsupportedOperationException.
 */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.vmomi.client.Client;

public class VpxdConnection {

   private final KeyStoreConfig _keyStoreConfig;

   VpxdConnection(KeyStoreConfig keyStoreConfig) {
      _keyStoreConfig = keyStoreConfig;
   }

   /**
    * Connects to the vCenter SDK at the URL and logs in as the extension with the key.
    */
   public void connect(String sdkUrl, String extensionKey) {
      throw new UnsupportedOperationException("Connecting to vCenter at " + sdkUrl
            + " as extension " + extensionKey + " (key store " + _keyStoreConfig.getKeyStoreLocation()
            + ")" + VpxdSSOConnection.NOT_YET);
   }

   /** @return the vmomi client of the connection */
   public Client getVmomiClient() {
      throw new UnsupportedOperationException("The vCenter extension connection (getVmomiClient)"
            + VpxdSSOConnection.NOT_YET);
   }
}

/*
 * Stand-in for the storage common library's VpxdConnection: a connection to vCenter (vpxd) as a
 * registered extension, with the key store of the extension's certificate. vCenter is the
 * in-process VC stand-in (vc.server.VcServer): it takes the extension when its inventory
 * registers the extension's key.
 */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.storage.common.vc.server.VcServer;
import com.vmware.vim.vmomi.client.Client;

import java.net.URI;

public class VpxdConnection {

   private final KeyStoreConfig _keyStoreConfig;
   private volatile Client _client;

   VpxdConnection(KeyStoreConfig keyStoreConfig) {
      _keyStoreConfig = keyStoreConfig;
   }

   /**
    * Connects to the vCenter SDK at the URL and logs in as the extension with the key.
    *
    * @throws com.vmware.vim.binding.vmodl.fault.SecurityError when vCenter refuses the extension
    */
   public void connect(String sdkUrl, String extensionKey) {
      _client = VcServer.get().loginExtension(URI.create(sdkUrl), extensionKey);
   }

   /**
    * @return the vmomi client of the connection
    * @throws IllegalStateException when the connection has not connected
    */
   public Client getVmomiClient() {
      Client client = _client;
      if (client == null) {
         throw new IllegalStateException("The vCenter extension connection (key store "
               + _keyStoreConfig.getKeyStoreLocation() + ") has not connected");
      }
      return client;
   }
}

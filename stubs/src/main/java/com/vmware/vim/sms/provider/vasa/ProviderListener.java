/*
 * Stand-in for SMS's ProviderListener: told when SMS has synced a VASA provider or removed it.
 */
package com.vmware.vim.sms.provider.vasa;

public interface ProviderListener {

   void syncVasaProvider(ProviderSyncInfo vpSyncInfo);

   void removeVasaProvider(String providerId);
}

/*
 * Stand-in for SMS's ProviderSyncInfo: what SMS tells its listeners about a VASA provider it has
 * synced.
 */
package com.vmware.vim.sms.provider.vasa;

public class ProviderSyncInfo {

   private final String _providerId;
   private final String _providerUrl;
   private final String _namespace;
   private final String _providerVasaVersion;
   private final boolean _arrayIndependentProvider;

   public ProviderSyncInfo(String providerId, String providerUrl, String namespace,
         String providerVasaVersion, boolean arrayIndependentProvider) {
      _providerId = providerId;
      _providerUrl = providerUrl;
      _namespace = namespace;
      _providerVasaVersion = providerVasaVersion;
      _arrayIndependentProvider = arrayIndependentProvider;
   }

   public String getProviderId() {
      return _providerId;
   }

   public String getProviderUrl() {
      return _providerUrl;
   }

   public String getNamespace() {
      return _namespace;
   }

   public String getProviderVasaVersion() {
      return _providerVasaVersion;
   }

   public boolean isArrayIndependentProvider() {
      return _arrayIndependentProvider;
   }
}

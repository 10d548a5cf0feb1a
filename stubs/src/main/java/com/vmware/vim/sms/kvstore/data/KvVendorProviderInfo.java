/*
 * Stand-in for SMS's KV record of a VASA (vendor) provider: the provider's info, the key it was
 * registered under and its certificate (PEM), if any.
 */
package com.vmware.vim.sms.kvstore.data;

import com.vmware.vim.binding.sms.provider.VasaProviderInfo;

import java.io.Serializable;

public class KvVendorProviderInfo implements Serializable {

   private static final long serialVersionUID = 1L;

   private final VasaProviderInfo _providerInfo;
   private final String _key;
   private final String _certificate;

   public KvVendorProviderInfo(VasaProviderInfo providerInfo, String key, String certificate) {
      _providerInfo = providerInfo;
      _key = key;
      _certificate = certificate;
   }

   public VasaProviderInfo getProviderInfo() {
      return _providerInfo;
   }

   @Override
   public String toString() {
      return "KvVendorProviderInfo[key=" + _key + ", provider=" + _providerInfo
            + (_certificate == null ? "" : ", with certificate") + "]";
   }
}

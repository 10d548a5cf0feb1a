/*
 * Stand-in for SMS's provider ValidationResult: the type a validator finds a provider to be.
 */
package com.vmware.vim.sms.provider.vasa.validation;

import com.vmware.vim.storage.common.data.provider.VasaProviderType;

public class ValidationResult {

   private VasaProviderType _vpType;

   public void setVpType(VasaProviderType vpType) {
      _vpType = vpType;
   }
}

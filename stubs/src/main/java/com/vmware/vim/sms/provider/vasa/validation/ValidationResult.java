/*
 * Stand-in for SMS's provider ValidationResult: the type a validator finds a provider to be.
 * The SMS stand-in only asks whether a validator rejects the provider, so the type is not kept.
 */
package com.vmware.vim.sms.provider.vasa.validation;

import com.vmware.vim.storage.common.data.provider.VasaProviderType;

public class ValidationResult {

   public void setVpType(VasaProviderType vpType) {
   }
}

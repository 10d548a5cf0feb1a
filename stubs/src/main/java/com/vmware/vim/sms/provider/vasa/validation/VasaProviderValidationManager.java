/*
 * Stand-in for SMS's VasaProviderValidationManager: keeps the validators handed to SMS and asks
 * each of them about a provider before SMS syncs it.
 */
package com.vmware.vim.sms.provider.vasa.validation;

import com.vmware.vim.sms.fault.ProviderValidationException;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VasaProviderValidationManager {

   private final List<VasaProviderValidator> _validators =
         new CopyOnWriteArrayList<VasaProviderValidator>();

   public void registerValidator(VasaProviderValidator validator) {
      _validators.add(validator);
   }

   /**
    * Asks every registered validator about the provider.
    *
    * @throws ProviderValidationException if a validator rejects the provider
    */
   public void validate(ProviderSyncInfo provider) throws ProviderValidationException {
      for (VasaProviderValidator validator : _validators) {
         validator.validate(new ValidationRequest(provider));
      }
   }
}

/*
 * Stand-in for SMS's VasaProviderValidator: asked by SMS about each provider before it is synced.
 */
package com.vmware.vim.sms.provider.vasa.validation;

import com.vmware.vim.sms.fault.ProviderValidationException;

public interface VasaProviderValidator {

   ValidationResult validate(ValidationRequest request) throws ProviderValidationException;
}

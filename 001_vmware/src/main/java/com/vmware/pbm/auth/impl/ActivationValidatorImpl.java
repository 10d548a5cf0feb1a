/*
 * Enforces activation checks by handing every validation to a CommonActivationValidator whose
 * default privilege is "StorageProfile.View", optionally with pre-validation handlers.
 */
package com.vmware.pbm.auth.impl;

import com.vmware.vim.storage.common.security.CommonActivationValidator;
import com.vmware.vim.storage.common.security.privilege.PreValidationHandler;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;

import java.util.Set;

public class ActivationValidatorImpl implements ActivationValidator {

   private static final String DEFAULT_PRIVILGE = "StorageProfile.View"; 
   private final CommonActivationValidator cav;

   public ActivationValidatorImpl() {
      cav = new CommonActivationValidator(DEFAULT_PRIVILGE);
   }

   /**
    * Keeps the same default privilege as the no-argument form and also passes the given handlers
    * to the common validator.
    */
   public ActivationValidatorImpl(Set<PreValidationHandler> preValidationHandlers) {
      cav = new CommonActivationValidator(DEFAULT_PRIVILGE, preValidationHandlers);
   }

   @Override
   public void validate(Activation activation, Future f) {
      cav.validate(activation, f);
   }
}

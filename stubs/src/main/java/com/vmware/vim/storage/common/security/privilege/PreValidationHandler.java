/*
 * Stand-in for the storage common library's PreValidationHandler: adds privileges that some
 * method calls need, from their arguments, before CommonActivationValidator checks them.
 */
package com.vmware.vim.storage.common.security.privilege;

import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;

import java.util.Set;

public interface PreValidationHandler {

   /** @return whether the handler has something to say about the call */
   boolean isApplicable(Activation activation, ActivationValidator.Future future);

   /** @return the privileges the call needs */
   Set<String> getPrivilegesToCheck(Activation activation, ActivationValidator.Future future);
}

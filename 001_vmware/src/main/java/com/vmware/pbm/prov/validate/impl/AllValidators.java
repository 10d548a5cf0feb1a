/*
 * Composite validator that runs the configured validators in list order and calls validate only on
 * those whose shouldValidate returns true. The first ValidationException stops the run.
 */
package com.vmware.pbm.prov.validate.impl;

import com.vmware.pbm.prov.validate.PreProvisionValidator;
import com.vmware.pbm.prov.validate.ValidationContext;
import com.vmware.pbm.prov.validate.ValidationException;

import java.util.List;

public class AllValidators implements PreProvisionValidator {
   private List<PreProvisionValidator> validators;

   public void setValidators(List<PreProvisionValidator> validators) {
      this.validators = validators;
   }

   @Override
   public boolean shouldValidate(ValidationContext context) {
      // Always true here; the filtering happens per child inside validate.
      return true;
   }

   @Override
   public void validate(ValidationContext context) throws ValidationException {
      // setValidators must be called first, or iterating the null list throws.
      for (PreProvisionValidator validator : validators) {
         if (validator.shouldValidate(context)) {
            validator.validate(context);
         }
      }
   }
}

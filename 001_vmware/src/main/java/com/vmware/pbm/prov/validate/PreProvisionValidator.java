/*
 * Contract for a check that can decline before validating a context.
 */
package com.vmware.pbm.prov.validate;

public interface PreProvisionValidator {
   boolean shouldValidate(ValidationContext context);
   void validate(ValidationContext context) throws ValidationException;
}

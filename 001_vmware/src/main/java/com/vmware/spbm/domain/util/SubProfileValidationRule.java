/*
 * Immutable row of the sub-profile validation table: a validity flag, plus the owner type name for
 * a valid row or the error message for an invalid one.
 */
package com.vmware.spbm.domain.util;

/**
 * Represents rows in the SubProfile Validation table.
 *
 */
public class SubProfileValidationRule {

   /**
    * In the table's rows, a true value always comes with an owner and a null message.
    */
   private final boolean valid;
   private final String owner;
   /**
    * In the table's rows this is null exactly when the row is valid.
    */
   private final String errorMessage;

   /**
    * Constructor
    */
   public SubProfileValidationRule(final boolean valid, final String owner, final String errorMessage) {
      this.valid = valid;
      this.owner = owner;
      this.errorMessage = errorMessage;
   }

   public boolean isValid() {
      return this.valid;
   }

   public String getOwner() {
      return this.owner;
   }

   public String getErrorMessage() {
      return this.errorMessage;
   }
}

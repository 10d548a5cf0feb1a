/*
 * Stand-in for the vAPI runtime's data model: the two boolean values.
 */
package com.vmware.vapi.data;

public final class BooleanValue implements DataValue {

   public static final BooleanValue TRUE = new BooleanValue(true);
   public static final BooleanValue FALSE = new BooleanValue(false);

   private final boolean value;

   private BooleanValue(boolean value) {
      this.value = value;
   }

   public boolean getValue() {
      return value;
   }
}

/*
 * Stand-in for the vAPI runtime's data model: an integer value, held as a long.
 */
package com.vmware.vapi.data;

public class IntegerValue implements DataValue {

   private final long value;

   public IntegerValue(long value) {
      this.value = value;
   }

   public long getValue() {
      return value;
   }
}

/*
 * Stand-in for the vAPI runtime's data model: a floating point value.
 */
package com.vmware.vapi.data;

public class DoubleValue implements DataValue {

   private final double value;

   public DoubleValue(double value) {
      this.value = value;
   }

   public double getValue() {
      return value;
   }
}

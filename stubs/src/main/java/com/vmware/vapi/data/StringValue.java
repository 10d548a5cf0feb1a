/*
 * Stand-in for the vAPI runtime's data model: a string value.
 */
package com.vmware.vapi.data;

public class StringValue implements DataValue {

   private final String value;

   public StringValue(String value) {
      this.value = value;
   }

   public String getValue() {
      return value;
   }
}

/*
 * Stand-in for the vAPI runtime's data model: a named structure of named fields. Fields keep the
 * order in which they were first set; setting a field again replaces its value.
 */
package com.vmware.vapi.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class StructValue implements DataValue {

   private final String name;
   private final Map<String, DataValue> fields = new LinkedHashMap<String, DataValue>();

   public StructValue(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public void setField(String field, DataValue value) {
      fields.put(field, value);
   }

   public void setField(String field, long value) {
      fields.put(field, new IntegerValue(value));
   }

   public void setField(String field, String value) {
      fields.put(field, new StringValue(value));
   }

   /** @return the value of the field, or null if it was never set */
   public DataValue getField(String field) {
      return fields.get(field);
   }
}

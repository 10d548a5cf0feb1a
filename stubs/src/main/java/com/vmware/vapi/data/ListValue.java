/*
 * Stand-in for the vAPI runtime's data model: an ordered list of values.
 */
package com.vmware.vapi.data;

import java.util.ArrayList;
import java.util.List;

public class ListValue implements DataValue {

   private final List<DataValue> list = new ArrayList<DataValue>();

   /** Appends a value; null is kept as an absent element. */
   public void add(DataValue value) {
      list.add(value);
   }

   /** @return the values in the order they were added */
   public List<DataValue> getList() {
      return list;
   }
}

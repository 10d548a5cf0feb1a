/*
 * Converts PBM capability property values into vAPI DataValue objects when Dozer maps these
 * properties. convert ignores the destination and both class arguments and hands the source to
 * convertValue. convertValue picks a branch by the runtime type: plain scalars become matching
 * vAPI scalars, a Calendar becomes a date-time string, a TimeSpan or Range becomes a named struct,
 * and a DiscreteSet becomes a list. Range bounds and set elements go back through convertValue,
 * and any type without a branch yields null.
 */
package com.vmware.pbm.vapi.dozer;

import com.github.dozermapper.core.CustomConverter;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.util.DateTimeConverter;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.capability.types.TimeSpan;

import java.util.Calendar;

public class PropertyInstanceValueConverter implements CustomConverter {

   @Override
   public Object convert(Object destination, Object source, Class<?> destClass, Class<?> sourceClass) {
      // Set the return propValue to null
      DataValue propValue = null;
      propValue = convertValue(source);
      return propValue;
   }

   public DataValue convertValue(Object value) {
      if (value == null) {
         return null;
      } else if (value instanceof String) {
         return new StringValue((String)value);
      } else if (value instanceof Integer) {
         // Integer is widened to long because IntegerValue holds a long, so 5 becomes
         // IntegerValue(5L).
         return new IntegerValue(((Integer)value).longValue());
      } else if (value instanceof Long) {
         return new IntegerValue((Long)value);
      } else if (value instanceof Double) {
         return new DoubleValue((Double)value);
      } else if (value instanceof Boolean) {
         if ((Boolean)value) {
            return BooleanValue.TRUE;
         } else {
            return BooleanValue.FALSE;
         }
      } else if (value instanceof Calendar) {
         // A Calendar is sent as a formatted string, not as a struct.
         return new StringValue(new DateTimeConverter().toStringValue((Calendar)value));
      } else if (value instanceof TimeSpan) {
         StructValue timeSpan = new StructValue("TIME_SPAN");
         timeSpan.setField("value", ((TimeSpan)value).getValue());
         timeSpan.setField("unit", ((TimeSpan)value).getUnit());
         return timeSpan;
      } else if (value instanceof Range) {
         StructValue range = new StructValue("RANGE");
         // Bounds that are already DataValue instances are kept as they are. Other types are
         // converted like any other value.
         range.setField("min", ((Range)value).getMin() instanceof DataValue
               ? (DataValue)((Range)value).getMin() : convertValue(((Range)value).getMin()));
         // A null bound is converted to null by the first branch and set as the field value.
         range.setField("max", ((Range)value).getMax() instanceof DataValue
               ? (DataValue)((Range)value).getMax() : convertValue(((Range)value).getMax()));
         return range;
      } else if (value instanceof DiscreteSet) {
         Object[] discreteValues = ((DiscreteSet)value).getValues();
         // An empty set falls through to the final return, so it yields null, not an empty
         // ListValue.
         if (discreteValues.length != 0) {
            ListValue propValues = new ListValue();
            for (Object discreteValue : discreteValues) {
               // An element of an unsupported type is added as a null entry; it is not skipped.
               propValues.add(convertValue(discreteValue));
            }
            return propValues;
         }
      }
      // Reached for unsupported types and for an empty DiscreteSet.
      return null;
   }
}

/*
 * Converts a binding property instance into the domain PropertyInstance. Its id and operator are
 * kept, and its value is converted according to the value's runtime type. Discrete sets, ranges
 * and time spans go through the shared mapper, and a Calendar becomes a Joda DateTime. Boxed Long,
 * Integer, Boolean, String and Double values pass through unchanged. Any other value type, and a
 * null value, ends in a MappingException.
 */
package com.vmware.spbm.domain.policy.dozer;

import com.vmware.vim.binding.pbm.capability.PropertyInstance;
import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.capability.types.TimeSpan;

import java.util.Calendar;

import org.dozer.MappingException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Mapping between {@link com.vmware.spbm.domain.policy.PropertyInstance} and
 * {@link com.vmware.vim.binding.pbm.capability.PropertyInstance}.
 *
 */
public class PropertyInstanceFactory extends PbmBeanFactory {

   @Override
   public Object createBean(final Object source, final Class<?> sourceClass, final String targetBeanId) {
      if (source == null) {
         return null;
      }
      // The cast assumes a binding PropertyInstance, so any other source type throws
      // ClassCastException.
      final PropertyInstance propertyInstance = (PropertyInstance) source;
      // A null value fails every instanceof test below and reaches the exception at the end.
      final Object value = propertyInstance.getValue();

      // The three mapped branches build a Builder<Object>, because the mapped domain value's
      // element type is only known as a wildcard.
      if (value instanceof DiscreteSet) {
         final com.vmware.spbm.domain.policy.DiscreteSet<?> pbmValue =
                  (com.vmware.spbm.domain.policy.DiscreteSet<?>) mapper.map(value,
                           com.vmware.spbm.domain.policy.DiscreteSet.class);
         return new com.vmware.spbm.domain.policy.PropertyInstance.Builder<Object>(
                  propertyInstance.getId(), pbmValue, propertyInstance.getOperator()).build();
      } else if (value instanceof Range) {
         final com.vmware.spbm.domain.policy.Range<?> pbmValue =
                  (com.vmware.spbm.domain.policy.Range<?>) mapper.map(value,
                           com.vmware.spbm.domain.policy.Range.class);
         return new com.vmware.spbm.domain.policy.PropertyInstance.Builder<Object>(
                  propertyInstance.getId(), pbmValue, propertyInstance.getOperator()).build();
      } else if (value instanceof TimeSpan) {
         final com.vmware.spbm.domain.policy.TimeSpan pbmValue =
                  (com.vmware.spbm.domain.policy.TimeSpan) mapper.map(value,
                           com.vmware.spbm.domain.policy.TimeSpan.class);
         return new com.vmware.spbm.domain.policy.PropertyInstance.Builder<Object>(
                  propertyInstance.getId(), pbmValue, propertyInstance.getOperator()).build();
      } else if (value instanceof Calendar) {
         // The Calendar's millisecond instant and its own zone are both kept, so the DateTime
         // shows the same wall-clock time the binding did.
         final DateTime pbmValue =
                  new DateTime(((Calendar) value).getTimeInMillis(),
                           DateTimeZone.forTimeZone(((Calendar) value).getTimeZone()));
         return new com.vmware.spbm.domain.policy.PropertyInstance.Builder<DateTime>(
                  propertyInstance.getId(), pbmValue, propertyInstance.getOperator()).build();
      } else if (value instanceof Long) {
         // Boxed values are not widened: an Integer stays an Integer and a Long stays a Long,
         // giving a differently typed builder for each.
         final Long pbmValue = (Long) value;
         return new com.vmware.spbm.domain.policy.PropertyInstance.Builder<Long>(
                  propertyInstance.getId(), pbmValue, propertyInstance.getOperator()).build();
      } else if (value instanceof Integer) {
         final Integer pbmValue = (Integer) value;
         return new com.vmware.spbm.domain.policy.PropertyInstance.Builder<Integer>(
                  propertyInstance.getId(), pbmValue, propertyInstance.getOperator()).build();
      } else if (value instanceof Boolean) {
         final Boolean pbmValue = (Boolean) value;
         return new com.vmware.spbm.domain.policy.PropertyInstance.Builder<Boolean>(
                  propertyInstance.getId(), pbmValue, propertyInstance.getOperator()).build();
      } else if (value instanceof String) {
         final String pbmValue = (String) value;
         return new com.vmware.spbm.domain.policy.PropertyInstance.Builder<String>(
                  propertyInstance.getId(), pbmValue, propertyInstance.getOperator()).build();
      } else if (value instanceof Double) {
         final Double pbmValue = (Double) value;
         return new com.vmware.spbm.domain.policy.PropertyInstance.Builder<Double>(
                  propertyInstance.getId(), pbmValue, propertyInstance.getOperator()).build();
      }
      // Reached, for example, by a Float or Short value. The message carries the whole binding
      // instance.
      throw new MappingException(
               "Exception while converting vmodl PropertyInstance to pbm PropertyInstance. vmodl PropertyInstance: " +
                        propertyInstance);
   }
}

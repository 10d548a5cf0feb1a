/*
 * Converts a binding Range into the domain Range in this one direction only. Both bounds must be
 * present and of exactly the same class. The type of max then picks the branch: TimeSpan bounds
 * are mapped through the shared mapper, Calendar bounds become Joda DateTime, and boxed Long,
 * Integer, Double, Boolean and String bounds are cast directly. Any other bound type raises a
 * MappingException.
 */
package com.vmware.spbm.domain.policy.dozer;

import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.capability.types.TimeSpan;

import java.util.Calendar;

import org.dozer.MappingException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Mapping between {@link com.vmware.spbm.domain.policy.Range} and
 * {@link com.vmware.vim.binding.pbm.capability.types.Range}.
 *
 */
public class RangeFactory extends PbmBeanFactory {

   /*
    * (non-Javadoc)
    *
    * @see org.dozer.BeanFactory#createBean(java.lang.Object, java.lang.Class, java.lang.String)
    */
   @Override
   public Object createBean(final Object source, final Class<?> sourceClass, final String targetBeanId) {
      if (source == null) {
         return null;
      }
      final Range range = (Range) source;
      // A range missing either bound is rejected before any type test.
      if (range.getMax() == null || range.getMin() == null) {
         throw new MappingException("Invalid Range vmodl: " + range);
      }
      // Classes are compared exactly, so an Integer min with a Long max is rejected rather than
      // widened.
      if (range.getMax().getClass() != range.getMin().getClass()) {
         throw new MappingException("min and max in Range vmodl are not of the same type: " + range);
      }
      // Because both bounds already share one class, testing max alone decides the type of min
      // too, and the casts on min below match it.
      if (range.getMax() instanceof TimeSpan) {
         // Each bound is mapped separately into its own domain TimeSpan.
         final com.vmware.spbm.domain.policy.TimeSpan min =
                  (com.vmware.spbm.domain.policy.TimeSpan) mapper.map(range.getMin(),
                           com.vmware.spbm.domain.policy.TimeSpan.class);
         final com.vmware.spbm.domain.policy.TimeSpan max =
                  (com.vmware.spbm.domain.policy.TimeSpan) mapper.map(range.getMax(),
                           com.vmware.spbm.domain.policy.TimeSpan.class);
         return new com.vmware.spbm.domain.policy.Range.Builder<com.vmware.spbm.domain.policy.TimeSpan>(
                  min, max).build();
      } else if (range.getMax() instanceof Long) {
         return new com.vmware.spbm.domain.policy.Range.Builder<Long>((Long) range.getMin(),
                  (Long) range.getMax()).build();
      } else if (range.getMax() instanceof Integer) {
         return new com.vmware.spbm.domain.policy.Range.Builder<Integer>((Integer) range.getMin(),
                  (Integer) range.getMax()).build();
      } else if (range.getMax() instanceof Double) {
         return new com.vmware.spbm.domain.policy.Range.Builder<Double>((Double) range.getMin(),
                  (Double) range.getMax()).build();
      } else if (range.getMax() instanceof Boolean) {
         return new com.vmware.spbm.domain.policy.Range.Builder<Boolean>((Boolean) range.getMin(),
                  (Boolean) range.getMax()).build();
      } else if (range.getMax() instanceof String) {
         return new com.vmware.spbm.domain.policy.Range.Builder<String>((String) range.getMin(),
                  (String) range.getMax()).build();
      } else if (range.getMax() instanceof Calendar) {
         // Each bound keeps its own calendar's zone. A min in UTC and a max in UTC+3 therefore
         // stay in different zones, with their instants unchanged.
         final Calendar minCal = (Calendar) range.getMin();
         final Calendar maxCal = (Calendar) range.getMax();
         final DateTime min =
                  new DateTime(minCal.getTimeInMillis(),
                           DateTimeZone.forTimeZone(minCal.getTimeZone()));
         final DateTime max =
                  new DateTime(maxCal.getTimeInMillis(),
                           DateTimeZone.forTimeZone(maxCal.getTimeZone()));
         return new com.vmware.spbm.domain.policy.Range.Builder<DateTime>(min,
                  max).build();
      } else {
         // Reached, for example, by Float bounds. The message carries the whole binding range.
         throw new MappingException(
                  "Exception while converting vmodl Range to pbm Range. vmodl Range: " + range);
      }
   }
}

/*
 * Converts discrete sets in both directions between the domain DiscreteSet and the binding
 * DiscreteSet, choosing the direction from sourceClass. Going to the binding, each element is
 * converted according to its own type, so one set may mix element types. Nested sets, ranges and
 * time spans go through the shared mapper, and Joda DateTime values become GregorianCalendar.
 * Going to the domain, the first element fixes a single element type, and every element is cast or
 * mapped as that type into a typed builder. Element types that are not listed raise a
 * MappingException.
 */
package com.vmware.spbm.domain.policy.dozer;

import com.vmware.spbm.domain.policy.DiscreteSet;
import com.vmware.spbm.domain.policy.Range;
import com.vmware.spbm.domain.policy.TimeSpan;
import com.vmware.spbm.domain.util.PrimitiveTypes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.dozer.MappingException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Mapping between {@link com.vmware.spbm.domain.policy.DiscreteSet} and
 * {@link com.vmware.vim.binding.pbm.capability.types.DiscreteSet}.
 *
 */
public class DiscreteSetFactory extends PbmBeanFactory {

   /*
    * (non-Javadoc)
    *
    * @see org.dozer.BeanFactory#createBean(java.lang.Object, java.lang.Class, java.lang.String)
    */
   @Override
   public Object createBean(final Object source, final Class<?> sourceClass, final String targetBeanId) {
      // A null source maps to a null bean and never reaches either cast.
      if (source == null) {
         return null;
      }
      // The direction is picked by exact class equality, not instanceof, so only a sourceClass
      // equal to the domain DiscreteSet takes this branch. Any other class is treated as a binding
      // set.
      if (sourceClass == DiscreteSet.class) {
         final DiscreteSet<?> discreteSet = (DiscreteSet<?>) source;
         final List<Object> values = new ArrayList<>();
         // A null values collection still produces a binding set, holding an empty array rather
         // than null.
         if (discreteSet.getValues() != null) {
            for (final Object object : discreteSet.getValues()) {
               // Each element is tested on its own, so a set holding, for example, a Range and a
               // Long yields one mapped binding Range and one unchanged Long. Nested sets recurse
               // through the mapper.
               if (object instanceof DiscreteSet<?>) {
                  values.add(mapper.map(object, com.vmware.vim.binding.pbm.capability.types.DiscreteSet.class));
               } else if (object instanceof Range<?>) {
                  values.add(mapper.map(object, com.vmware.vim.binding.pbm.capability.types.Range.class));
               } else if (object instanceof TimeSpan) {
                  values.add(mapper.map(object, com.vmware.vim.binding.pbm.capability.types.TimeSpan.class));
               } else if (object instanceof DateTime) {
                  // toGregorianCalendar keeps the DateTime's instant and its zone.
                  values.add(((DateTime) object).toGregorianCalendar());
               } else if (PrimitiveTypes.isKnownClass(object.getClass())) {
                  values.add(object);
               } else {
                  // The first unsupported element stops the whole conversion, and the message
                  // carries the entire set's toString.
                  throw new MappingException(
                           "Exception while converting pbm DiscreteSet to vmodl DiscreteSet. pbm DiscreteSet: " +
                                    discreteSet);
               }
            }
         }
         final com.vmware.vim.binding.pbm.capability.types.DiscreteSet vmodlDiscreteSet =
                  new com.vmware.vim.binding.pbm.capability.types.DiscreteSet();
         // toArray yields an Object[] in the iteration order of the domain values.
         vmodlDiscreteSet.setValues(values.toArray());
         return vmodlDiscreteSet;
      } else {
         final com.vmware.vim.binding.pbm.capability.types.DiscreteSet discreteSet =
                  (com.vmware.vim.binding.pbm.capability.types.DiscreteSet) source;
         // A null or empty binding array skips every branch and falls through to the exception at
         // the end, so an empty binding set cannot be mapped back.
         if (!ArrayUtils.isEmpty(discreteSet.getValues())) {
            // All the values will be of the same type. Therefore its enough to just check
            // the first type in the array.
            final Object sample = discreteSet.getValues()[0];
            // Only the first element decides the branch. If a later element has a different type,
            // the casting branches throw ClassCastException on it, while the mapping branches hand
            // it to the mapper as if it had the sample's type.
            if (sample instanceof com.vmware.vim.binding.pbm.capability.types.DiscreteSet) {
               final List<DiscreteSet<?>> values = new ArrayList<>();
               for (final Object value : discreteSet.getValues()) {
                  values.add(mapper.map(value, DiscreteSet.class));
               }
               return new DiscreteSet.Builder<DiscreteSet<?>>(values).build();
            } else if (sample instanceof com.vmware.vim.binding.pbm.capability.types.Range) {
               final List<Range<?>> values = new ArrayList<>();
               for (final Object value : discreteSet.getValues()) {
                  values.add(mapper.map(value, Range.class));
               }
               return new DiscreteSet.Builder<Range<?>>(values).build();
            } else if (sample instanceof com.vmware.vim.binding.pbm.capability.types.TimeSpan) {
               final List<com.vmware.spbm.domain.policy.TimeSpan> values = new ArrayList<>();
               for (final Object value : discreteSet.getValues()) {
                  values.add(mapper.map(value, com.vmware.spbm.domain.policy.TimeSpan.class));
               }
               return new DiscreteSet.Builder<com.vmware.spbm.domain.policy.TimeSpan>(values).build();
            } else if (sample instanceof Calendar) {
               final List<DateTime> values = new ArrayList<>();
               for (final Object value : discreteSet.getValues()) {
                  // Each Calendar keeps both its millisecond instant and its zone. A calendar set
                  // to a UTC+2 zone, for example, becomes a DateTime in that same zone, not in the
                  // JVM default.
                  final DateTime dateTime =
                           new DateTime(((Calendar) value).getTimeInMillis(),
                                    DateTimeZone.forTimeZone(((Calendar) value).getTimeZone()));
                  values.add(dateTime);
               }
               return new DiscreteSet.Builder<DateTime>(values).build();
            } else if (sample instanceof Long) {
               final List<Long> values = new ArrayList<>();
               for (final Object value : discreteSet.getValues()) {
                  values.add((Long) value);
               }
               return new DiscreteSet.Builder<Long>(values).build();
            } else if (sample instanceof Integer) {
               final List<Integer> values = new ArrayList<>();
               for (final Object value : discreteSet.getValues()) {
                  values.add((Integer) value);
               }
               return new DiscreteSet.Builder<Integer>(values).build();
            } else if (sample instanceof Boolean) {
               final List<Boolean> values = new ArrayList<>();
               for (final Object value : discreteSet.getValues()) {
                  values.add((Boolean) value);
               }
               return new DiscreteSet.Builder<Boolean>(values).build();
            } else if (sample instanceof Double) {
               final List<Double> values = new ArrayList<>();
               for (final Object value : discreteSet.getValues()) {
                  values.add((Double) value);
               }
               return new DiscreteSet.Builder<Double>(values).build();
            } else if (sample instanceof String) {
               final List<String> values = new ArrayList<>();
               for (final Object value : discreteSet.getValues()) {
                  values.add((String) value);
               }
               return new DiscreteSet.Builder<String>(values).build();
            }
         }
         // Reached for a null or empty value array and for any first-element type not handled
         // above, such as a Float.
         throw new MappingException(
                  "Exception while converting vmodl DiscreteSet to pbm DiscreteSet. vmodl DiscreteSet: " +
                           discreteSet);
      }
   }
}

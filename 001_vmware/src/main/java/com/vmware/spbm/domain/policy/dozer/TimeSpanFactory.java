/*
 * Dozer bean factory that turns a binding TimeSpan into the domain TimeSpan by passing its value
 * and unit to the domain builder.
 */
package com.vmware.spbm.domain.policy.dozer;

import com.vmware.vim.binding.pbm.capability.types.TimeSpan;

/**
 * Dozer class factory for TimeSpan
 */
public class TimeSpanFactory extends PbmBeanFactory {

   /*
    * (non-Javadoc)
    *
    * @see org.dozer.BeanFactory#createBean(java.lang.Object, java.lang.Class, java.lang.String)
    */
   @Override
   public Object createBean(final Object timeSpan, final Class<?> sourceClass, final String targetBeanId) {
      // Null input returns null, so an absent time span stays absent.
      if (timeSpan == null) {
         return null;
      }

      final com.vmware.vim.binding.pbm.capability.types.TimeSpan sourceSpan = (TimeSpan) timeSpan;
      // Value and unit are handed to the builder as read, with no unit conversion here.
      return new com.vmware.spbm.domain.policy.TimeSpan.Builder(sourceSpan.getValue(), sourceSpan.getUnit()).build();
   }
}

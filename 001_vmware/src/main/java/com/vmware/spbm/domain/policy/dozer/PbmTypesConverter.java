package com.vmware.spbm.domain.policy.dozer;

import com.vmware.spbm.domain.policy.DiscreteSet;
import com.vmware.spbm.domain.policy.Range;
import com.vmware.spbm.domain.policy.TimeSpan;

import org.dozer.CustomConverter;
import org.dozer.Mapper;
import org.dozer.MapperAware;
import org.joda.time.DateTime;

/**
 * Custom converter between various PBM binding types and domain objects. Simple types will be
 * directly converted without using a mapping, trickier types like DiscreteSet, Range and TimeSpan
 * will be converted using the mapper.
 *
 */
public class PbmTypesConverter implements CustomConverter, MapperAware {

   /**
    * Set by Dozer through setMapper; convert fails with NullPointerException on nested types until
    * that has happened.
    */
   private Mapper mapper = null;

   /*
    * (non-Javadoc)
    *
    * @see org.dozer.CustomConverter#convert(java.lang.Object, java.lang.Object, java.lang.Class, java.lang.Class)
    */
   @Override
   public Object convert(final Object destination, final Object source, final Class<?> destClass, final Class<?> sourceClass) {
      // The match is on the exact source class, so subclasses fall through and are returned
      // unchanged.
      if (sourceClass == DateTime.class) {
         return ((DateTime) source).toGregorianCalendar();
      } else if (sourceClass == TimeSpan.class) {
         return mapper.map(source, com.vmware.vim.binding.pbm.capability.types.TimeSpan.class);
      } else if (sourceClass == Range.class) {
         return mapper.map(source, com.vmware.vim.binding.pbm.capability.types.Range.class);
      } else if (sourceClass == DiscreteSet.class) {
         return mapper.map(source, com.vmware.vim.binding.pbm.capability.types.DiscreteSet.class);
      } else {
         // Other types are passed through as they are, which assumes both sides use the same class
         // for them.
         return source;
      }
   }

   /*
    * (non-Javadoc)
    *
    * @see org.dozer.MapperAware#setMapper(org.dozer.Mapper)
    */
   @Override
   public void setMapper(final Mapper mapper) {
      this.mapper = mapper;
   }
}

package com.vmware.spbm.domain.util;

import java.util.Set;

/**
 * The value classes that the domain model and the vmodl model share as they are, so a value of
 * one of them needs no conversion between the two.
 */
public final class PrimitiveTypes {

   /**
    * The classes behind XSD_LONG, XSD_INT, XSD_STRING, XSD_BOOLEAN and XSD_DOUBLE.
    */
   private static final Set<Class<?>> KNOWN_CLASSES =
         Set.of(Long.class, Integer.class, String.class, Boolean.class, Double.class);

   private PrimitiveTypes() {
   }

   /**
    * @return true if values of the class pass between the models unchanged
    */
   public static boolean isKnownClass(Class<?> clazz) {
      // The class must match exactly: long.class or a subclass gives false. A null argument throws
      // NullPointerException, since sets from Set.of reject null lookups.
      return KNOWN_CLASSES.contains(clazz);
   }
}

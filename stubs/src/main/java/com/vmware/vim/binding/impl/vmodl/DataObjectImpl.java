/*
 * Stand-in for the vmodl binding runtime: the base of the data object classes in stubs/.
 * Two data objects are equal when they are of one class and their fields are equal (arrays
 * by content), as vmodl data objects compare by value.
 */
package com.vmware.vim.binding.impl.vmodl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import com.vmware.vim.binding.vmodl.DataObject;

public abstract class DataObjectImpl implements DataObject, Cloneable {

   private static final long serialVersionUID = 1L;

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (other == null || other.getClass() != getClass()) {
         return false;
      }
      for (Field f : fields(getClass())) {
         if (!Objects.deepEquals(read(f, this), read(f, other))) {
            return false;
         }
      }
      return true;
   }

   @Override
   public int hashCode() {
      List<Object> values = new ArrayList<>();
      for (Field f : fields(getClass())) {
         values.add(read(f, this));
      }
      return Arrays.deepHashCode(values.toArray());
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
      String sep = "";
      for (Field f : fields(getClass())) {
         Object v = read(f, this);
         sb.append(sep).append(f.getName()).append('=')
           .append(v instanceof Object[] ? Arrays.deepToString((Object[]) v) : v);
         sep = ", ";
      }
      return sb.append('}').toString();
   }

   @Override
   public Object clone() {
      try {
         return super.clone();
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }

   /** The instance fields of a data object class and its data object superclasses. */
   public static List<Field> fields(Class<?> type) {
      List<Field> result = new ArrayList<>();
      for (Class<?> c = type; c != null && c != Object.class && c != Throwable.class
            && c != Exception.class; c = c.getSuperclass()) {
         for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
               f.setAccessible(true);
               result.add(f);
            }
         }
      }
      return result;
   }

   private static Object read(Field f, Object o) {
      try {
         return f.get(o);
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }
}

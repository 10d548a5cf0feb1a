/*
 * Stand-in for the storage common library's VmodlLoggerUtil: writes a data object for a log from
 * its bean properties.
 */
package com.vmware.vim.storage.common.logging;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public final class VmodlLoggerUtil {

   /**
    * Writes every readable property of the object (its getters, in name order) at the given
    * depth and level.
    */
   public static String toString(Object dataObject, int depth, Level level) {
      if (dataObject == null) {
         return "null";
      }
      StringHelper helper = new StringHelper(dataObject.getClass(), depth, level);
      try {
         BeanInfo info = Introspector.getBeanInfo(dataObject.getClass(), Object.class);
         for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            Method getter = pd.getReadMethod();
            if (getter == null) {
               continue;
            }
            Object value;
            try {
               value = getter.invoke(dataObject);
            } catch (ReflectiveOperationException e) {
               value = "<" + e.getClass().getSimpleName() + ">";
            }
            helper.add(pd.getName(), value);
         }
      } catch (IntrospectionException e) {
         return String.valueOf(dataObject.getClass().getName());
      }
      return helper.toString();
   }
}

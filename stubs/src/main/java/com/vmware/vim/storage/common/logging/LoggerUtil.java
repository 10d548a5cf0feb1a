/*
 * Stand-in for the storage common library's LoggerUtil: writes values, arrays and collections
 * for a log, Loggable objects through their own toString(depth, level).
 */
package com.vmware.vim.storage.common.logging;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public final class LoggerUtil {

   /** Spaces per nesting level. */
   static final String INDENT = "   ";

   /**
    * Writes a collection as a bracketed list, one element per line, each element at depth + 1.
    */
   public static String getLoggableFormat(Level level, int depth, Collection<?> values) {
      if (values == null) {
         return "null";
      }
      return formatElements(values, depth, level);
   }

   /** Writes one value at the given depth: Loggable, array, collection, map or plain value. */
   static String format(Object value, int depth, Level level) {
      if (value == null) {
         return "null";
      }
      if (value instanceof Loggable) {
         return ((Loggable) value).toString(depth, level);
      }
      if (value instanceof Object[]) {
         return formatElements(Arrays.asList((Object[]) value), depth, level);
      }
      if (value.getClass().isArray()) {
         // primitive arrays
         return primitiveArrayToString(value);
      }
      if (value instanceof Collection) {
         return formatElements((Collection<?>) value, depth, level);
      }
      if (value instanceof Map) {
         StringBuilder sb = new StringBuilder("{");
         String sep = "";
         for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            sb.append(sep).append('\n').append(indent(depth + 1))
              .append(format(e.getKey(), depth + 1, level)).append(" = ")
              .append(format(e.getValue(), depth + 1, level));
            sep = ",";
         }
         if (!((Map<?, ?>) value).isEmpty()) {
            sb.append('\n').append(indent(depth));
         }
         return sb.append('}').toString();
      }
      return String.valueOf(value);
   }

   static String indent(int depth) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < depth; i++) {
         sb.append(INDENT);
      }
      return sb.toString();
   }

   private static String formatElements(Collection<?> values, int depth, Level level) {
      StringBuilder sb = new StringBuilder("[");
      String sep = "";
      for (Object v : values) {
         sb.append(sep).append('\n').append(indent(depth + 1)).append(format(v, depth + 1, level));
         sep = ",";
      }
      if (!values.isEmpty()) {
         sb.append('\n').append(indent(depth));
      }
      return sb.append(']').toString();
   }

   private static String primitiveArrayToString(Object array) {
      if (array instanceof int[]) {
         return Arrays.toString((int[]) array);
      } else if (array instanceof long[]) {
         return Arrays.toString((long[]) array);
      } else if (array instanceof byte[]) {
         return Arrays.toString((byte[]) array);
      } else if (array instanceof boolean[]) {
         return Arrays.toString((boolean[]) array);
      } else if (array instanceof short[]) {
         return Arrays.toString((short[]) array);
      } else if (array instanceof char[]) {
         return Arrays.toString((char[]) array);
      } else if (array instanceof float[]) {
         return Arrays.toString((float[]) array);
      }
      return Arrays.toString((double[]) array);
   }
}

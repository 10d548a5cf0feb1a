/*
 * Stand-in for the storage common library's StringHelper: builds the log text of an object,
 * field by field, at a nesting depth and level of detail.
 */
package com.vmware.vim.storage.common.logging;

import java.util.ArrayList;
import java.util.List;

public class StringHelper {

   private final Class<?> _type;
   private final int _depth;
   private final Level _level;
   private final List<String[]> _fields = new ArrayList<>();

   /**
    * @param type class whose simple name heads the text
    * @param depth nesting depth of the object
    * @param level level of detail (this library's or log4j's), handed on to nested Loggable
    *        values
    */
   public StringHelper(Class<?> type, int depth, org.apache.log4j.Level level) {
      _type = type;
      _depth = depth;
      _level = Level.of(level);
   }

   /** Adds a field; nested Loggable values, arrays and collections are written one level deeper. */
   public void add(String name, Object value) {
      _fields.add(new String[] { name, LoggerUtil.format(value, _depth + 1, _level) });
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(_type.getSimpleName()).append(" {");
      String sep = "";
      for (String[] field : _fields) {
         sb.append(sep).append('\n').append(LoggerUtil.indent(_depth + 1))
           .append(field[0]).append(" = ").append(field[1]);
         sep = ",";
      }
      if (!_fields.isEmpty()) {
         sb.append('\n').append(LoggerUtil.indent(_depth));
      }
      return sb.append('}').toString();
   }
}

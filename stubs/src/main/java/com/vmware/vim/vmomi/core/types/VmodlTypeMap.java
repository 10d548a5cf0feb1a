/*
 * Stand-in for the vmomi core runtime: the vmodl types, found by reflection over the binding
 * classes (com.vmware.vim.binding.**). A data class FooImpl of the impl packages stands for
 * its interface Foo; a class that implements a managed-object interface stands for that
 * interface.
 */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.types.impl.BindingTypeMap;

public interface VmodlTypeMap {

   /** The vmodl type that the class is or stands for. */
   VmodlType getVmodlType(Class<?> type);

   /** The vmodl type of the object's class. */
   VmodlType getDynamicVmodlType(Object object);

   final class Factory {

      private static final VmodlTypeMap MAP = new BindingTypeMap();

      public static VmodlTypeMap getTypeMap() {
         return MAP;
      }
   }
}

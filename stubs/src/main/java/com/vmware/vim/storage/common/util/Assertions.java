/*
 * Stand-in for the storage common library's Assertions: argument checks.
 */
package com.vmware.vim.storage.common.util;

public final class Assertions {

   /** @throws IllegalArgumentException naming the argument when it is null */
   public static void checkNotNull(Object value, String name) {
      if (value == null) {
         throw new IllegalArgumentException(name + " must not be null");
      }
   }
}

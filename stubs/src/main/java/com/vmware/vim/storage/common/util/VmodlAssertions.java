/*
 * Stand-in for the storage common library's VmodlAssertions: argument checks that fail with the
 * vmodl InvalidArgument fault.
 */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

public final class VmodlAssertions {

   private VmodlAssertions() {
   }

   /** @throws InvalidArgument naming the argument as the invalid property when it is null */
   public static void assertNotNull(Object value, String name) throws InvalidArgument {
      if (value == null) {
         throw ExceptionUtil.createInvalidArgumentException(name + " must not be null", name);
      }
   }
}

/*
 * Stand-in for the storage common library's VmodlContextLoader: loads the vmodl binding packages
 * into the vmomi context.
 */
package com.vmware.vim.storage.common.util;

import com.vmware.vim.vmomi.core.types.VmodlContext;

public final class VmodlContextLoader {

   /**
    * @param packages binding packages, e.g. "com.vmware.vim.binding.pbm"
    * @param lazyInit whether the binding classes are listed on first use rather than now
    */
   public static void initContext(String[] packages, boolean lazyInit) {
      VmodlContext.initContext(packages, lazyInit);
   }
}

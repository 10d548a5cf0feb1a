/*
 * Stand-in for the storage common library's AssociatedObject: an object of a storage container
 * that a storage provider reports as associated with a policy.
 */
package com.vmware.vim.storage.common.data.policy.association;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class AssociatedObject extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private String objectUuid;

   public String getObjectUuid() {
      return objectUuid;
   }
}

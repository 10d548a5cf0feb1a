/*
 * Stand-in for the storage common library's AssociatedObjectResult: the objects that a storage
 * provider reports as associated with a policy, or the fault it met.
 */
package com.vmware.vim.storage.common.data.policy.association;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.storage.common.fault.MethodFault;

public class AssociatedObjectResult extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private String[] objectUuids;
   private String spbmPolicyId;
   private MethodFault error;

   public String[] getObjectUuids() {
      return objectUuids;
   }

   public String getSpbmPolicyId() {
      return spbmPolicyId;
   }

   public MethodFault getError() {
      return error;
   }
}

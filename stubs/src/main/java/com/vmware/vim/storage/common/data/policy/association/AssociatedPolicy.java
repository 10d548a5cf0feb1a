/*
 * Stand-in for the storage common library's AssociatedPolicy: the policy that a storage provider
 * reports for one of its objects.
 */
package com.vmware.vim.storage.common.data.policy.association;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class AssociatedPolicy extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private String objectUuid;
   private String spbmPolicyId;

   public String getObjectUuid() {
      return objectUuid;
   }

   public String getSpbmPolicyId() {
      return spbmPolicyId;
   }
}

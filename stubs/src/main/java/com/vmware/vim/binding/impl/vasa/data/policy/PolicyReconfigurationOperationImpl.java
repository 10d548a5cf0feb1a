/*
 * Stand-in for the data class of vasa.data.policy.PolicyReconfigurationOperation.
 */
package com.vmware.vim.binding.impl.vasa.data.policy;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vasa.data.policy.PolicyReconfigurationOperation;
import com.vmware.vim.binding.vasa.data.policy.StorageProfile;

public class PolicyReconfigurationOperationImpl extends DataObjectImpl
      implements PolicyReconfigurationOperation {

   private static final long serialVersionUID = 1L;

   private String operationType;
   private StorageProfile profile;

   public PolicyReconfigurationOperationImpl() {
   }

   public PolicyReconfigurationOperationImpl(String operationType, StorageProfile profile) {
      this.operationType = operationType;
      this.profile = profile;
   }

   @Override
   public String getOperationType() {
      return operationType;
   }

   @Override
   public void setOperationType(String operationType) {
      this.operationType = operationType;
   }

   @Override
   public StorageProfile getProfile() {
      return profile;
   }

   @Override
   public void setProfile(StorageProfile profile) {
      this.profile = profile;
   }
}

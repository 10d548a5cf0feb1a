/*
 * Stand-in for the binding data type vasa.data.policy.PolicyReconfigurationOperation.
 */
package com.vmware.vim.binding.vasa.data.policy;

import com.vmware.vim.binding.vmodl.DataObject;

public interface PolicyReconfigurationOperation extends DataObject {

   String getOperationType();

   void setOperationType(String operationType);

   StorageProfile getProfile();

   void setProfile(StorageProfile profile);
}

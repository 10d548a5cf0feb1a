/*
 * Stand-in for the binding data type sps.profile.RollupComplianceResult.
 */
package com.vmware.vim.binding.sps.profile;

import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface RollupComplianceResult extends DataObject {

   ManagedObjectReference getEntity();

   void setEntity(ManagedObjectReference entity);

   ComplianceResult[] getResult();

   void setResult(ComplianceResult[] result);
}

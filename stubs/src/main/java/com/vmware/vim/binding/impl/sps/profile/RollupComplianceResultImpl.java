/*
 * Stand-in for the data class of sps.profile.RollupComplianceResult.
 */
package com.vmware.vim.binding.impl.sps.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sps.profile.RollupComplianceResult;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class RollupComplianceResultImpl extends DataObjectImpl implements RollupComplianceResult {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference entity;
   private ComplianceResult[] result;

   @Override
   public ManagedObjectReference getEntity() {
      return entity;
   }

   @Override
   public void setEntity(ManagedObjectReference entity) {
      this.entity = entity;
   }

   @Override
   public ComplianceResult[] getResult() {
      return result;
   }

   @Override
   public void setResult(ComplianceResult[] result) {
      this.result = result;
   }
}

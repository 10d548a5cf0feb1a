/*
 * Stand-in for the PBM binding type pbm.compliance.PolicyStatus.
 */
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.capability.CapabilityInstance;

/**
 * Holds only expectedValue in this stub, unlike the PBM API type, which also carries the
 * currentValue found on the entity.
 */
public class PolicyStatus extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public CapabilityInstance expectedValue;

   public PolicyStatus() {
   }

   public CapabilityInstance getExpectedValue() {
      return expectedValue;
   }

   public void setExpectedValue(CapabilityInstance expectedValue) {
      this.expectedValue = expectedValue;
   }
}

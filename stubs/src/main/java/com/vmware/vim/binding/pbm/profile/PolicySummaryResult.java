/*
 * Stand-in for the PBM binding type pbm.profile.PolicySummaryResult.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class PolicySummaryResult extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public PolicySummaryResult() {
   }
}

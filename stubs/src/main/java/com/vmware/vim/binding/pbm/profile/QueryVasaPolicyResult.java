/*
 * Stand-in for the PBM binding type pbm.profile.QueryVasaPolicyResult.
 */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class QueryVasaPolicyResult extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public QueryVasaPolicyResult() {
   }
}

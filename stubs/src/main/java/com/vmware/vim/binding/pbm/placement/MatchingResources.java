/*
 * Stand-in for the PBM binding type pbm.placement.MatchingResources.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class MatchingResources extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public MatchingResources() {
   }
}

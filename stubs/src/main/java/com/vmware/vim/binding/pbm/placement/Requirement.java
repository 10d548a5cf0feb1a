/*
 * Stand-in for the PBM binding type pbm.placement.Requirement.
 */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public abstract class Requirement extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public Requirement() {
   }
}

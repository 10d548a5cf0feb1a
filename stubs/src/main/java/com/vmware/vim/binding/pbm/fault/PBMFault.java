/*
 * Stand-in for the PBM binding type pbm.fault.PBMFault.
 */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class PBMFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public PBMFault() {
   }
}

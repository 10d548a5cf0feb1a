/*
 * Stand-in for the PBM binding type pbm.fault.NotFound.
 */
package com.vmware.vim.binding.pbm.fault;

public class NotFound extends PBMFault {

   private static final long serialVersionUID = 1L;

   public NotFound() {
   }
}

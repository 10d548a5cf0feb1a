/*
 * Stand-in for the PBM binding type pbm.fault.ProfileStorageFault.
 */
package com.vmware.vim.binding.pbm.fault;

public class ProfileStorageFault extends PBMFault {

   private static final long serialVersionUID = 1L;

   public ProfileStorageFault() {
   }
}

/*
 * Stand-in for the PBM binding type pbm.fault.InvalidLogin.
 */
package com.vmware.vim.binding.pbm.fault;

public class InvalidLogin extends PBMFault {

   private static final long serialVersionUID = 1L;

   public InvalidLogin() {
   }
}

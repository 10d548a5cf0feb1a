/*
 * Stand-in for the PBM binding type pbm.profile.DefaultProfileAssociateOp.
 */
package com.vmware.vim.binding.pbm.profile;

public class DefaultProfileAssociateOp extends AssociateOp {

   private static final long serialVersionUID = 1L;

   public DefaultProfileAssociateOp() {
   }
}

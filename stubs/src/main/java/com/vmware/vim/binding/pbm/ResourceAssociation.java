/*
 * Stand-in for the PBM binding type pbm.ResourceAssociation.
 */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ResourceAssociation extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ResourceAssociation() {
   }
}

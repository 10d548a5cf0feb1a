/*
 * Stand-in for the PBM binding type pbm.fault.ResourceInUse.
 */
package com.vmware.vim.binding.pbm.fault;

public class ResourceInUse extends PBMFault {

   private static final long serialVersionUID = 1L;

   private String name;

   public ResourceInUse() {
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}

/*
 * Stand-in for the PBM binding type pbm.fault.DuplicateName.
 */
package com.vmware.vim.binding.pbm.fault;

public class DuplicateName extends PBMFault {

   private static final long serialVersionUID = 1L;

   private String name;

   public DuplicateName() {
   }

   public DuplicateName(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}

/*
 * Stand-in for the PBM binding type pbm.association.AssociationMetadata.
 */
package com.vmware.vim.binding.pbm.association;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class AssociationMetadata extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String associableEntityType;
   public String associableProfileType;

   public AssociationMetadata() {
   }

   public String getAssociableEntityType() {
      return associableEntityType;
   }

   public void setAssociableEntityType(String associableEntityType) {
      this.associableEntityType = associableEntityType;
   }

   public String getAssociableProfileType() {
      return associableProfileType;
   }

   public void setAssociableProfileType(String associableProfileType) {
      this.associableProfileType = associableProfileType;
   }
}

/*
 * Stand-in for the PBM binding type pbm.capability.TypeInfo.
 */
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class TypeInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String typeName;

   public TypeInfo() {
   }

   public TypeInfo(String typeName) {
      this.typeName = typeName;
   }

   public String getTypeName() {
      return typeName;
   }

   public void setTypeName(String typeName) {
      this.typeName = typeName;
   }
}

/*
 * Stand-in for the PBM binding type pbm.capability.GenericTypeInfo.
 */
package com.vmware.vim.binding.pbm.capability;

public class GenericTypeInfo extends TypeInfo {

   private static final long serialVersionUID = 1L;

   public String genericTypeName;

   public GenericTypeInfo() {
   }

   public GenericTypeInfo(String typeName, String genericTypeName) {
      setTypeName(typeName);
      this.genericTypeName = genericTypeName;
   }

   public String getGenericTypeName() {
      return genericTypeName;
   }

   public void setGenericTypeName(String genericTypeName) {
      this.genericTypeName = genericTypeName;
   }
}

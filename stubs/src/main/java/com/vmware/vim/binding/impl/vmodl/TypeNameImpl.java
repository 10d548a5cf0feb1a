/*
 * Stand-in for the vmodl binding runtime: the data class of TypeName.
 */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.TypeName;

public class TypeNameImpl extends DataObjectImpl implements TypeName {

   private static final long serialVersionUID = 1L;

   private String name;

   public TypeNameImpl() {
   }

   public TypeNameImpl(String name) {
      this.name = name;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public void setName(String name) {
      this.name = name;
   }
}

/*
 * Stand-in for the data class of vim.vslm.ID.
 */
package com.vmware.vim.binding.impl.vim.vslm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vslm.ID;

public class IDImpl extends DataObjectImpl implements ID {

   private static final long serialVersionUID = 1L;

   private String id;

   public IDImpl() {
   }

   public IDImpl(String id) {
      this.id = id;
   }

   @Override
   public String getId() {
      return id;
   }

   @Override
   public void setId(String id) {
      this.id = id;
   }
}

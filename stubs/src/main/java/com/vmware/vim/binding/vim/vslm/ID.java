/*
 * Stand-in for the binding data type vim.vslm.ID.
 */
package com.vmware.vim.binding.vim.vslm;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ID extends DataObject {

   String getId();

   void setId(String id);
}

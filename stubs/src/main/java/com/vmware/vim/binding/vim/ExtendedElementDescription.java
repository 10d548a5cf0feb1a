/*
 * Stand-in for the binding data type vim.ExtendedElementDescription.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public interface ExtendedElementDescription extends DataObject {

   String getLabel();

   void setLabel(String label);

   String getSummary();

   void setSummary(String summary);
}

/*
 * Stand-in for the binding data type vim.profile.ParameterMetadata.
 */
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vim.ExtendedElementDescription;
import com.vmware.vim.binding.vmodl.DataObject;

public interface ParameterMetadata extends DataObject {

   ExtendedElementDescription getId();

   void setId(ExtendedElementDescription id);

   boolean isOptional();

   void setOptional(boolean optional);
}

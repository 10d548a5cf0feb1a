/*
 * Stand-in for the binding data type vim.profile.Policy.
 */
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.DataObject;

public interface Policy extends DataObject {

   String getId();

   void setId(String id);

   PolicyOption getPolicyOption();

   void setPolicyOption(PolicyOption policyOption);
}

/*
 * Stand-in for the data class of vim.profile.Policy.
 */
package com.vmware.vim.binding.impl.vim.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.profile.Policy;
import com.vmware.vim.binding.vim.profile.PolicyOption;

public class PolicyImpl extends DataObjectImpl implements Policy {

   private static final long serialVersionUID = 1L;

   private String id;
   private PolicyOption policyOption;

   @Override
   public String getId() {
      return id;
   }

   @Override
   public void setId(String id) {
      this.id = id;
   }

   @Override
   public PolicyOption getPolicyOption() {
      return policyOption;
   }

   @Override
   public void setPolicyOption(PolicyOption policyOption) {
      this.policyOption = policyOption;
   }
}

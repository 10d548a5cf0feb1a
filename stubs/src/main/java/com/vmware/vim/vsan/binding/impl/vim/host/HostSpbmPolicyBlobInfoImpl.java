/*
 * Stand-in for the data class of vim.host.HostSpbmPolicyBlobInfo.
 */
package com.vmware.vim.vsan.binding.impl.vim.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmPolicyBlobInfo;

public class HostSpbmPolicyBlobInfoImpl extends DataObjectImpl implements HostSpbmPolicyBlobInfo {

   private static final long serialVersionUID = 1L;

   private String namespace;
   private String policyBlob;

   @Override
   public String getNamespace() {
      return namespace;
   }

   @Override
   public void setNamespace(String namespace) {
      this.namespace = namespace;
   }

   @Override
   public String getPolicyBlob() {
      return policyBlob;
   }

   @Override
   public void setPolicyBlob(String policyBlob) {
      this.policyBlob = policyBlob;
   }
}

/*
 * Stand-in for the binding data type vim.host.HostSpbmPolicyBlobInfo.
 */
package com.vmware.vim.vsan.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public interface HostSpbmPolicyBlobInfo extends DataObject {

   String getNamespace();

   void setNamespace(String namespace);

   String getPolicyBlob();

   void setPolicyBlob(String policyBlob);
}

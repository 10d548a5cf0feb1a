/*
 * Stand-in for the binding data type vim.host.HostSpbmPolicyInfo.
 */
package com.vmware.vim.vsan.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public interface HostSpbmPolicyInfo extends DataObject {

   String getName();

   void setName(String name);

   String getProfileId();

   void setProfileId(String profileId);

   String getDescription();

   void setDescription(String description);

   long getGenerationId();

   void setGenerationId(long generationId);

   HostSpbmPolicyBlobInfo[] getPolicyBlobInfo();

   void setPolicyBlobInfo(HostSpbmPolicyBlobInfo[] policyBlobInfo);
}

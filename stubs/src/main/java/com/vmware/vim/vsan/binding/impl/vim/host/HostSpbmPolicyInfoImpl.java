/*
 * Stand-in for the data class of vim.host.HostSpbmPolicyInfo.
 */
package com.vmware.vim.vsan.binding.impl.vim.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmPolicyBlobInfo;
import com.vmware.vim.vsan.binding.vim.host.HostSpbmPolicyInfo;

public class HostSpbmPolicyInfoImpl extends DataObjectImpl implements HostSpbmPolicyInfo {

   private static final long serialVersionUID = 1L;

   private String name;
   private String profileId;
   private String description;
   private long generationId;
   private HostSpbmPolicyBlobInfo[] policyBlobInfo;

   @Override
   public String getName() {
      return name;
   }

   @Override
   public void setName(String name) {
      this.name = name;
   }

   @Override
   public String getProfileId() {
      return profileId;
   }

   @Override
   public void setProfileId(String profileId) {
      this.profileId = profileId;
   }

   @Override
   public String getDescription() {
      return description;
   }

   @Override
   public void setDescription(String description) {
      this.description = description;
   }

   @Override
   public long getGenerationId() {
      return generationId;
   }

   @Override
   public void setGenerationId(long generationId) {
      this.generationId = generationId;
   }

   @Override
   public HostSpbmPolicyBlobInfo[] getPolicyBlobInfo() {
      return policyBlobInfo;
   }

   @Override
   public void setPolicyBlobInfo(HostSpbmPolicyBlobInfo[] policyBlobInfo) {
      this.policyBlobInfo = policyBlobInfo;
   }
}

/*
 * Stand-in for the storage common library's ComplianceSubject: one storage object (by its backing
 * object ids) whose compliance with a policy (id and generation) a storage provider checks.
 */
package com.vmware.vim.storage.common.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ComplianceSubject extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   private String[] objectId;
   private String profileId;
   private Long generationId;

   public ComplianceSubject() {
   }

   public String[] getObjectId() {
      return objectId;
   }

   public void setObjectId(String[] objectId) {
      this.objectId = objectId;
   }

   public String getProfileId() {
      return profileId;
   }

   public void setProfileId(String profileId) {
      this.profileId = profileId;
   }

   public Long getGenerationId() {
      return generationId;
   }

   public void setGenerationId(Long generationId) {
      this.generationId = generationId;
   }
}

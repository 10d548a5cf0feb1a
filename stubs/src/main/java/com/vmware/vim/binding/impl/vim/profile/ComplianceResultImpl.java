/*
 * Stand-in for the data class of vim.profile.ComplianceResult.
 */
package com.vmware.vim.binding.impl.vim.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

public class ComplianceResultImpl extends DataObjectImpl implements ComplianceResult {

   private static final long serialVersionUID = 1L;

   private ManagedObjectReference profile;
   private ManagedObjectReference entity;
   private Calendar checkTime;
   private String complianceStatus;
   private ComplianceResult.ComplianceFailure[] failure;

   @Override
   public ManagedObjectReference getProfile() {
      return profile;
   }

   @Override
   public void setProfile(ManagedObjectReference profile) {
      this.profile = profile;
   }

   @Override
   public ManagedObjectReference getEntity() {
      return entity;
   }

   @Override
   public void setEntity(ManagedObjectReference entity) {
      this.entity = entity;
   }

   @Override
   public Calendar getCheckTime() {
      return checkTime;
   }

   @Override
   public void setCheckTime(Calendar checkTime) {
      this.checkTime = checkTime;
   }

   @Override
   public String getComplianceStatus() {
      return complianceStatus;
   }

   @Override
   public void setComplianceStatus(String complianceStatus) {
      this.complianceStatus = complianceStatus;
   }

   @Override
   public ComplianceResult.ComplianceFailure[] getFailure() {
      return failure;
   }

   @Override
   public void setFailure(ComplianceResult.ComplianceFailure[] failure) {
      this.failure = failure;
   }

   public static class ComplianceFailureImpl extends DataObjectImpl
         implements ComplianceResult.ComplianceFailure {

      private static final long serialVersionUID = 1L;

      private String failureType;
      private LocalizableMessage message;

      @Override
      public String getFailureType() {
         return failureType;
      }

      @Override
      public void setFailureType(String failureType) {
         this.failureType = failureType;
      }

      @Override
      public LocalizableMessage getMessage() {
         return message;
      }

      @Override
      public void setMessage(LocalizableMessage message) {
         this.message = message;
      }
   }
}

/*
 * Stand-in for the PBM binding type pbm.compliance.ComplianceResult.
 */
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import java.util.Calendar;

public class ComplianceResult extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public Calendar checkTime;
   public ServerObjectRef entity;
   public ProfileId profile;
   public String complianceTaskStatus;
   public String complianceStatus;
   public boolean mismatch;
   public PolicyStatus[] violatedPolicies;
   public Exception[] errorCause;
   public OperationalStatus operationalStatus;
   public ExtendedElementDescription info;

   public ComplianceResult() {
   }

   public ComplianceResult(Calendar checkTime, ServerObjectRef entity, ProfileId profile,
         String complianceTaskStatus, String complianceStatus, boolean mismatch,
         PolicyStatus[] violatedPolicies, Exception[] errorCause,
         OperationalStatus operationalStatus, ExtendedElementDescription info) {
      this.checkTime = checkTime;
      this.entity = entity;
      this.profile = profile;
      this.complianceTaskStatus = complianceTaskStatus;
      this.complianceStatus = complianceStatus;
      this.mismatch = mismatch;
      this.violatedPolicies = violatedPolicies;
      this.errorCause = errorCause;
      this.operationalStatus = operationalStatus;
      this.info = info;
   }

   public Calendar getCheckTime() {
      return checkTime;
   }

   public void setCheckTime(Calendar checkTime) {
      this.checkTime = checkTime;
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }

   public ProfileId getProfile() {
      return profile;
   }

   public void setProfile(ProfileId profile) {
      this.profile = profile;
   }

   public String getComplianceTaskStatus() {
      return complianceTaskStatus;
   }

   public void setComplianceTaskStatus(String complianceTaskStatus) {
      this.complianceTaskStatus = complianceTaskStatus;
   }

   public String getComplianceStatus() {
      return complianceStatus;
   }

   public void setComplianceStatus(String complianceStatus) {
      this.complianceStatus = complianceStatus;
   }

   public boolean isMismatch() {
      return mismatch;
   }

   public void setMismatch(boolean mismatch) {
      this.mismatch = mismatch;
   }

   public PolicyStatus[] getViolatedPolicies() {
      return violatedPolicies;
   }

   public void setViolatedPolicies(PolicyStatus[] violatedPolicies) {
      this.violatedPolicies = violatedPolicies;
   }

   public Exception[] getErrorCause() {
      return errorCause;
   }

   public void setErrorCause(Exception[] errorCause) {
      this.errorCause = errorCause;
   }

   public OperationalStatus getOperationalStatus() {
      return operationalStatus;
   }

   public void setOperationalStatus(OperationalStatus operationalStatus) {
      this.operationalStatus = operationalStatus;
   }

   public ExtendedElementDescription getInfo() {
      return info;
   }

   public void setInfo(ExtendedElementDescription info) {
      this.info = info;
   }

   public enum ComplianceStatus {
      compliant, nonCompliant, unknown, notApplicable, outOfDate
   }

   /**
    * This stub's enum has no inProgress constant, unlike the PBM API, where the compliance task
    * status can also be inProgress besides success and failed.
    */
   public enum ComplianceTaskStatus {
      success, failed
   }
}

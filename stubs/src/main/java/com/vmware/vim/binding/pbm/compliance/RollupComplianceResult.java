/*
 * Stand-in for the PBM binding type pbm.compliance.RollupComplianceResult.
 */
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import java.util.Calendar;

public class RollupComplianceResult extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public Calendar oldestCheckTime;
   public ServerObjectRef entity;
   public String overallComplianceStatus;
   public String overallComplianceTaskStatus;
   public ComplianceResult[] result;
   public Exception[] errorCause;
   public boolean profileMismatch;

   public RollupComplianceResult() {
   }

   public Calendar getOldestCheckTime() {
      return oldestCheckTime;
   }

   public void setOldestCheckTime(Calendar oldestCheckTime) {
      this.oldestCheckTime = oldestCheckTime;
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }

   public String getOverallComplianceStatus() {
      return overallComplianceStatus;
   }

   public void setOverallComplianceStatus(String overallComplianceStatus) {
      this.overallComplianceStatus = overallComplianceStatus;
   }

   public String getOverallComplianceTaskStatus() {
      return overallComplianceTaskStatus;
   }

   public void setOverallComplianceTaskStatus(String overallComplianceTaskStatus) {
      this.overallComplianceTaskStatus = overallComplianceTaskStatus;
   }

   public ComplianceResult[] getResult() {
      return result;
   }

   public void setResult(ComplianceResult[] result) {
      this.result = result;
   }

   public Exception[] getErrorCause() {
      return errorCause;
   }

   public void setErrorCause(Exception[] errorCause) {
      this.errorCause = errorCause;
   }

   public boolean isProfileMismatch() {
      return profileMismatch;
   }

   public void setProfileMismatch(boolean profileMismatch) {
      this.profileMismatch = profileMismatch;
   }
}

/*
 * Stand-in for the binding data type vim.profile.ComplianceResult.
 */
package com.vmware.vim.binding.vim.profile;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

public interface ComplianceResult extends DataObject {

   ManagedObjectReference getProfile();

   void setProfile(ManagedObjectReference profile);

   ManagedObjectReference getEntity();

   void setEntity(ManagedObjectReference entity);

   Calendar getCheckTime();

   void setCheckTime(Calendar checkTime);

   String getComplianceStatus();

   void setComplianceStatus(String complianceStatus);

   ComplianceResult.ComplianceFailure[] getFailure();

   void setFailure(ComplianceResult.ComplianceFailure[] failure);

   public interface ComplianceFailure extends DataObject {

      String getFailureType();

      void setFailureType(String failureType);

      LocalizableMessage getMessage();

      void setMessage(LocalizableMessage message);
   }

   /**
    * Only nonCompliant exists here; the real Status enum also has compliant and unknown values.
    */
   public enum Status {
      nonCompliant
   }
}

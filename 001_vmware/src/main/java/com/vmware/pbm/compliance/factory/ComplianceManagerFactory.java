package com.vmware.pbm.compliance.factory;

import com.vmware.pbm.compliance.ComplianceService;
import com.vmware.vim.storage.common.util.Features;

/**
 * Create different compliance checking method based on feature flags.
 */
public class ComplianceManagerFactory {
   /**
    * Return the new compliance service for FCD SPBM Policy. Otherwise, return old one.
    * @param complianceManager - the new compliance service for FCD SPBM Policy.
    * @param oldComplianceManager - the old one.
    * @return the compliance service to use
    */
   public static ComplianceService getComplianceManager(
         ComplianceService complianceManager, ComplianceService oldComplianceManager) {
      // The flag is read on each call, so the chosen service follows the flag's current state.
      if (Features.isEnabled("FCD_SPBM_Policy")) {
         return complianceManager;
      }
      return oldComplianceManager;
   }
}

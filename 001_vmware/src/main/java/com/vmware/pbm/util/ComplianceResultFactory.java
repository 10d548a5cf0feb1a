package com.vmware.pbm.util;

import com.google.common.collect.Sets;
import com.vmware.pbm.compliance.ComplianceUtil;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.ProfileId;

import java.util.Calendar;
import java.util.Set;

public class ComplianceResultFactory {

   /**
    * Status strings are the enum names as text, so they compare directly with values stored on
    * results, such as the overall status of a rollup.
    */
   public static final String COMPLIANT = ComplianceResult.ComplianceStatus.compliant.toString();
   public static final String NOT_APPLICABLE = ComplianceResult.ComplianceStatus.notApplicable.toString();
   public static final String UNKNOWN = ComplianceResult.ComplianceStatus.unknown.toString();
   public static final String NON_COMPLIANT = ComplianceResult.ComplianceStatus.nonCompliant.toString();

   /**
    * Create ComplianceResult
    *
    * @param entity             ServerObjectRef for which the compliance result is created
    * @param profileId          ProfileId of the policy for which the compliance result is created
    * @param complianceStatus   Compliance status.
    *
    * @return ComplianceResult
    */
   public static ComplianceResult createComplianceResult(ServerObjectRef entity,
         ProfileId profileId, ComplianceResult.ComplianceStatus complianceStatus) {

      ComplianceResult complianceResult = new ComplianceResult();
      // The check time is the moment of creation, not when any check actually ran.
      complianceResult.setCheckTime(Calendar.getInstance());
      complianceResult.setComplianceStatus(complianceStatus.toString());
      complianceResult.setProfile(profileId);
      complianceResult.setEntity(entity);
      return complianceResult;
   }

   /**
    * Create default RollupComplianceResult
    *
    * @param entity      ServerObjectRef for which the compliance result is created
    *
    * @return RollupComplianceResult
    */
   public static RollupComplianceResult createDefaultRollupComplianceResult(ServerObjectRef entity) {
      // Used when an entity has no compliance results at all; a null result list with a failed
      // task status lets callers tell it apart from a computed rollup.
      RollupComplianceResult rollupComplianceResult = new RollupComplianceResult();
      rollupComplianceResult.setOldestCheckTime(Calendar.getInstance());
      // Unknown status with a failed task status marks the default result
      rollupComplianceResult.setOverallComplianceStatus(UNKNOWN);
      rollupComplianceResult.setOverallComplianceTaskStatus(ComplianceResult.ComplianceTaskStatus.failed.name());
      rollupComplianceResult.setEntity(entity);
      rollupComplianceResult.setResult(null);

      return rollupComplianceResult;
   }

   /**
    * Create Rollup Compliance Result
    *
    * @param complianceResult   compliance results to merge
    * @param entity             ServerObjectRef for which the rollup result is created
    *
    * @return RollupComplianceResult
    */
   public static RollupComplianceResult createRollupComplianceResult(ComplianceResult[] complianceResult,
         ServerObjectRef entity) {
      RollupComplianceResult rollupResult = null;

      // Null and empty input are treated alike and both yield the default rollup.
      if (complianceResult == null || complianceResult.length == 0) {
         // When there is no compliance result for a given entity
         rollupResult = createDefaultRollupComplianceResult(entity);
      } else {
         // Duplicates collapse here under ComplianceResult equality before merging.
         Set<ComplianceResult> complianceResultSet = Sets.newHashSet(complianceResult);

         // Any merge failure is folded into the returned rollup rather than thrown, so callers
         // always get a non-null result.
         try {
            rollupResult = ComplianceUtil.mergeRollUpComplianceResults(
                  complianceResultSet, entity);
         } catch (Exception e) {
            // Build the rollup result from the individual results and the exception
            rollupResult = ComplianceUtil.constructRollupComplianceResult(
                  complianceResultSet, entity, e);
         }
      }

      return rollupResult;
   }

}

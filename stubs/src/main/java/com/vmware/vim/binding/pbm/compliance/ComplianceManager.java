/*
 * Stand-in for the PBM binding type pbm.compliance.ComplianceManager.
 */
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.core.Future;

public interface ComplianceManager extends ManagedObject {

   void checkCompliance(ServerObjectRef[] entities, ProfileId profile,
         Future<ComplianceResult[]> future);

   void fetchComplianceResult(ServerObjectRef[] entities, ProfileId profile,
         Future<ComplianceResult[]> future);

   void checkRollupCompliance(ServerObjectRef[] entities, Future<RollupComplianceResult[]> future);

   void fetchRollupComplianceResult(ServerObjectRef[] entities,
         Future<RollupComplianceResult[]> future);

   void queryAtomFeedQsProviderIds(Future<String[]> future);

   void queryOutOfDateEntities(Future<ServerObjectRef[]> future);

   void queryByRollupComplianceStatus(String status,
         Future<ServerObjectRef[]> f) throws InvalidArgument;

   void queryByRollupComplianceStatusEx(String complianceStatus,
         Future<RollupComplianceResult[]> f);

   void queryByComplianceStatus(String complianceStatus, ProfileId profileId,
         Future<ComplianceResult[]> f);
}

/*
 * Declares the compliance operations on profiles and server object references. These cover
 * refreshing out-of-date results for one or several profile IDs, clearing or marking compliance
 * status, and updating or saving rollup results. Compliance computation and alarm processing are
 * keyed by a datastore ID string.
 */
package com.vmware.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.fault.ProfileStorageFault;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.List;

public interface ComplianceService {

   /**
    * The array overload takes several profile IDs in one call; both overloads declare the same
    * InvalidArgument and ProfileStorageFault faults.
    */
   void updateOutOfDateComplianceResults(ProfileId profileId) throws InvalidArgument, ProfileStorageFault;
   
   void updateOutOfDateComplianceResults(ProfileId[] profileId) throws InvalidArgument, ProfileStorageFault;

   void clearComplianceStatus(List<ServerObjectRef> entityList, ProfileId profileId);

   void updateRollupOnAssociate(ServerObjectRef entity, ProfileId profileId);

   void invokeCheckCompliance(ServerObjectRef[] entities);

   void restartComputeCompliance();
   
   void processComplianceAlarm(String dsId);

   void computeCompliance(String dsId);

   void markUnknownComplianceIfNeeded(ServerObjectRef vm, ProfileId profileId);
      
   /**
    * Saves the given rollup compliance results.
    * @param rollupComplianceResults
    */
   void saveRollupComplianceResults(List<RollupComplianceResult> rollupComplianceResults);
}

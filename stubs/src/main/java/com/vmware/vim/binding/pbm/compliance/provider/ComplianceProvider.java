/*
 * Stand-in for the PBM binding type pbm.compliance.provider.ComplianceProvider.
 */
package com.vmware.vim.binding.pbm.compliance.provider;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.vmomi.core.Future;

public interface ComplianceProvider extends Provider {

   void checkCompliance(ServerObjectRef[] objectRefs, ProfileId profileId,
         Future<ComplianceResult[]> future);
}

/*
 * Stand-in for the PBM binding type pbm.compliance.ComplianceProviderRegistry.
 */
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ComplianceProviderRegistry extends ManagedObject {

   void registerComplianceProvider(ComplianceProviderInfo providerInfo, Future<Void> future);

   void unregisterComplianceProvider(String providerUid, Future<Void> future);
}

/*
 * Extends the provider registry binding with a lookup that returns compliance provider info by
 * provider ID and schema ID.
 */
package com.vmware.pbm.compliance;

import com.vmware.vim.binding.pbm.compliance.ComplianceProviderRegistry;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProviderInfo;

import java.util.List;

public interface ComplianceProviderRegistryService extends ComplianceProviderRegistry {

   List<ComplianceProviderInfo> fetchComplianceProviderInfo(String providerId, String schemaId);
   
}

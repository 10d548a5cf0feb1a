package com.vmware.pbm.persist.provider;

import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.storage.common.kv.KvProvider;

import java.util.List;

/**
 * Provider for stored RollupComplianceResult records. Lookups return the ComplianceResult entries
 * nested inside each rollup, not the rollups themselves.
 */
public interface RollupComplianceResultProvider extends KvProvider {

   /**
    * Gets the ComplianceResult objects for the policy indicated by the profileId
    * @param profileId
    * @return
    */
   List<ComplianceResult> getComplianceResultsByProfileId(String profileId);

}

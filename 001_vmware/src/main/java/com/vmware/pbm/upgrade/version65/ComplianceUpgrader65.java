/*
 * Moves rollup compliance results from the source store into per-result rows of the compliance
 * store, but only when the FCD_SPBM_Policy feature is on. upgrade() drains the rollup iterator,
 * unwraps the versioned objects and passes the values to transferRollupToCompliance. That method
 * flattens every rollup's results, deletes the rollup rows by entity key through the inherited
 * destination writer, then deletes and inserts the flattened results.
 */
package com.vmware.pbm.upgrade.version65;

import com.vmware.pbm.persist.provider.ComplianceStore;
import com.vmware.pbm.persistence.impl.PersistenceManagerHelper;
import com.vmware.pbm.upgrade.UpgradeBeanProvider;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.sps.upgrade.fault.SourceDataException;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.logging.SPSLoggerFactory;
import com.vmware.vim.storage.common.util.Features;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * An upgrader for 6.5 compliance data.
 * Rollup compliance results will be upgraded to entity compliance results.
 */
public class ComplianceUpgrader65 extends VersionUpgrader65 {

   private static final Logger log = SPSLoggerFactory.getLogger(ComplianceUpgrader65.class);

   private ComplianceStore complianceStore;

   public ComplianceUpgrader65(UpgradeBeanProvider upgradeBeanProvider) {
      super(upgradeBeanProvider);
      // The store is read from the provider the superclass already holds, so super must run first.
      complianceStore = this.upgradeBeanProvider.getComplianceStore();
   }

   @Override
   public void upgrade() throws SourceDataException, DestinationDataException {
      log.info("Starting compliance upgrade from 6.5...");
      // With the flag off, nothing is read and the rollup rows are left in place.
      if (!Features.isEnabled("FCD_SPBM_Policy")) {
         log.info("Nothing to upgrade since FCD_SPBM_Policy feature flag is off.");
         return;
      }

      List<VersionedObject<RollupComplianceResult>> rollupVoList = PersistenceManagerHelper
            .getAllResultsUsingIterator(sourceReader.getAllRollupComplianceResultIterator());
      Collection<RollupComplianceResult> sourceRollup = PersistenceManagerHelper
            .getVersionToObject(rollupVoList);
      // A null or empty source leaves both stores untouched.
      if (sourceRollup == null || sourceRollup.isEmpty()) {
         log.info("Input rollup compliance data is empty or null.");
         return;
      }

      transferRollupToCompliance(sourceRollup);
      log.info("Compliance upgrade completed successfully!");
   }

   /**
    * Given the collection of rollup compliance results, create a list of
    * compliance results and store in compliance database.
    * @param sourceRollup input rollup compliance data
    */
   private void transferRollupToCompliance(
         Collection<RollupComplianceResult> sourceRollup) {
      Collection<ComplianceResult> complianceResults = new ArrayList<ComplianceResult>();
      // A set keeps each entity key once; for example, two rollups for the same entity give one
      // key to delete.
      Set<String> keys = new HashSet<String>();
      for (RollupComplianceResult rollup : sourceRollup) {
         // Each rollup contributes its key even when its result list is empty.
         keys.add(rollup.getEntity().getKey());
         for (ComplianceResult compRes : rollup.getResult()) {
            complianceResults.add(compRes);
         }
      }
      // remove rollup compliance table entries
      destinationWriter.deleteRollupComplianceResults(keys);
      // remove existing rows
      complianceStore.deleteComplianceResult(complianceResults);
      // Deleting the same results just before inserting means results already stored are replaced
      // by the inserted copies.
      complianceStore.insertComplianceResult(complianceResults);
   }
}

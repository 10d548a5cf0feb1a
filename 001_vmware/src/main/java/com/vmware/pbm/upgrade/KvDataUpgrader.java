/*
 * Runs the move of legacy inventory data into the KV store, gated by an upgrade flag held in an
 * UpgradeData record in KV. When the flag is set, four stages run in a fixed order: profiles,
 * associations, rollup compliance results and datastore compute compliance. Each stage reads
 * legacy records from InventoryService, hands them to KvDataUpgradeHelper and then unregisters the
 * matching QS provider. The flag is cleared only after all four stages succeed. A stage exception
 * is logged and rethrown, leaving the flag set so the next run retries, and the helper's
 * insert-if-absent checks skip records already written.
 */
package com.vmware.pbm.upgrade;

import com.vmware.pbm.persist.model.UpgradeData;
import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.qs.PBMQsProvider;
import com.vmware.pbm.util.InventoryService;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class handles upgrading of KV store data
 * and updating the upgraded status in KV.
 */
public class KvDataUpgrader {
   private static final Log _logger = LogFactory.getLog(KvDataUpgrader.class);
   private PersistenceManager persistenceManager;
   private InventoryService inventoryService;
   private KvDataUpgradeHelper kvDataUpgradeHelper;

   /**
    * Constructor.
    *
    * @param persistenceManager PersistenceManager
    * @param inventoryService InventoryService
    * @param kvDataUpgradeHelper KvDataUpgradeHelper
    */
   public KvDataUpgrader(PersistenceManager persistenceManager,
         InventoryService inventoryService, KvDataUpgradeHelper kvDataUpgradeHelper) {
      this.persistenceManager = persistenceManager;
      this.inventoryService = inventoryService;
      this.kvDataUpgradeHelper = kvDataUpgradeHelper;
   }

   /**
    * Upgrades KV store data.
    */
   public void upgrade() throws Exception {
      try {
         // A missing UpgradeData record counts as no upgrade required, so a store without the
         // record never runs the stages.
         if(isUpgradeRequired()) {
            logDebug("Upgrading profile data in KV store");
            upgradeProfiles();
            // Each provider is unregistered only after its stage completes without throwing.
            // Unregistration failures are swallowed, so they cannot stop later stages.
            unregisterProvider(PBMUtils.getCapabilityBasedProviderid());
            logDebug("Successfully upgraded profile data in KV store");

            logDebug("Upgrading association data in KV store");
            // Associations are fetched per profile read back from KV, so this stage must follow
            // upgradeProfiles. A profile missing from KV contributes no associations.
            upgradeAssociations();
            unregisterProvider(PBMUtils.getAssociationProviderId());
            logDebug("Successfully upgraded association data in KV store");

            logDebug("Upgrading rollup compliance results in KV store");
            upgradeRollupComplianceResults();
            unregisterProvider(PBMUtils.getComplianceManagerProviderId());
            logDebug("Successfully upgraded rollup compliance results in KV store");

            logDebug("Upgrading DatastoreComputeComplianceData in KV store");
            upgradeDatastoreComputeComplianceData();
            unregisterProvider(PBMUtils.getDatastoreComplianceComputerProviderId());
            logDebug("Successfully upgraded DatastoreComputeComplianceData in KV store");

            _logger.info("Successfully upgraded KV data");

            // disable upgrade
            setUpgradeRequired(false);
         } else {
            logDebug("Skipping upgrade of KV data as it is already upgraded");
         }
      } catch (Exception e) {
         _logger.error("Error occured while upgrading KV data.", e);
         // Rethrown so the caller sees the failure, and the upgrade flag stays set for the next
         // attempt.
         throw e;
      }
   }

   /**
    * Checks if the installation is upgraded from a previous version for KV data.
    * @return true if the data is not upgraded else returns false
    */
   private boolean isUpgradeRequired() {
      VersionedObject<UpgradeData> upgradeData = persistenceManager.getKVUpgradeData();
      if(upgradeData != null) {
         // The stored flag decides, so a cleared flag makes upgrade skip all four stages.
         return upgradeData.getValue().isUpgradeRequired();
      }
      return false;
   }

   /**
    * Enables or disables if the upgrade is required
    * by storing the given value in the KV upgrade data.
    *
    * @param isUpgradeRequired
    */
   public void setUpgradeRequired(boolean isUpgradeRequired) {
      // Public, so callers can also re-enable the upgrade. When no UpgradeData record exists yet,
      // one is created holding the given value.
      final String logMsg = "[setUpgradeRequired] " + (isUpgradeRequired ? "Enabling" : "Disabling") + " SPBM KV store upgrade";
      logDebug(logMsg);
      VersionedObject<UpgradeData> upgradeData = persistenceManager.getKVUpgradeData();
      if(upgradeData == null) {
         persistenceManager.insert(new UpgradeData(isUpgradeRequired));
      } else {
         upgradeData.getValue().setUpgradeRequired(isUpgradeRequired);
         persistenceManager.update(upgradeData);
      }
   }

   /**
    * Builds a fresh PBMQsProvider for the id on each call. Any exception is logged and dropped, so
    * a failed unregistration never aborts the upgrade.
    */
   private void unregisterProvider(String providerId){
      try {
         new PBMQsProvider(providerId, false).unregisterPbmProvider();
      } catch (Exception e) {
         _logger.error(String.format("Error occured while unregistering QS provider %s", providerId), e);
         // Ignore any error.
      }
   }

   private void upgradeProfiles() throws Exception {
      try {
         List<CapabilityBasedProfile> profiles = this.inventoryService.getAllProfiles();
         // Upgrade the old profile data in KV file
         kvDataUpgradeHelper.upgradeProfiles(profiles);
      } catch (Exception e) {
         _logger.error("Exception occured while upgrading profiles data in KV", e);
         throw e;
      }
   }

   private void upgradeAssociations() throws Exception {
      try {
         List<VersionedObject<CapabilityBasedProfile>> profiles =
               persistenceManager.getAllCapabilityBasedProfiles();
         for (VersionedObject<CapabilityBasedProfile> profile:profiles) {
            // Each profile id gives one call to InventoryService, and the helper skips entities
            // already present in KV.
            List<EntityAssociationData> entityAssociationDataList =
                  inventoryService.getAssociations(profile.getValue().getProfileId());

            // Upgrade old association data in KV file
            kvDataUpgradeHelper.upgradeAssociations(entityAssociationDataList);
         }
      } catch (Exception e) {
         _logger.error("Exception occured while upgrading associations data in KV", e);
         throw e;
      }
   }

   private void upgradeRollupComplianceResults() throws Exception {
      try {
         List<RollupComplianceResult> rollupList =
               inventoryService.getAllRollupComplianceResults();

         // Upgrade old rollup compliance data in KV file
         kvDataUpgradeHelper.upgradeRollupComplianceResults(rollupList);
      } catch (Exception e) {
         _logger.error("Exception occured while upgrading rollup compliance results in KV", e);
         throw e;
      }
   }

   private void upgradeDatastoreComputeComplianceData() throws Exception {
      try {
         List<String> datastoreQsIdList =
               inventoryService.getAllDatastoreQsIdsForComputeCompliance();

         // Upgrade old data in KV file
         kvDataUpgradeHelper.upgradeDatastoreComputeComplianceData(datastoreQsIdList);
      } catch (Exception e) {
         _logger.error("Exception occured while upgrading DatastoreComputeComplianceData in KV", e);
         throw e;
      }
   }

   /**
    * Formatting with String.format runs only when debug logging is enabled. Callers pass no
    * arguments, so a '%' in a message would still be parsed as a format specifier.
    */
   private void logDebug(final String format, Object... args) {
      if (_logger.isDebugEnabled()) {
         _logger.debug(String.format(format, args));
      }
   }
}

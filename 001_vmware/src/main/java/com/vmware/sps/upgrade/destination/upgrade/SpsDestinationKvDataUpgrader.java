/*
 * Writes upgraded data into the destination key-value stores. VASA provider records go to the SMS
 * KvStorePersistenceManager and are saved only when no record with the provider's uid exists.
 * Every other kind of data is handed straight to the KvDataUpgradeHelper. Each method logs its
 * step, then wraps any exception as DestinationDataException, so callers see a single failure
 * type. The helper and the SMS persistence manager must be injected through their setters before
 * any upgrade method runs.
 */
package com.vmware.sps.upgrade.destination.upgrade;

import com.vmware.pbm.persistence.PersistenceManager;
import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.pbm.upgrade.KvDataUpgradeHelper;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.sms.kvstore.KvStorePersistenceManager;
import com.vmware.vim.sms.kvstore.data.KvVendorProviderInfo;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpsDestinationKvDataUpgrader implements SpsDestinationDataUpgrader {

   private static final Logger log = LoggerFactory.getLogger(SpsDestinationKvDataUpgrader.class);

   private PersistenceManager pbmPersistenceManager;

   private KvStorePersistenceManager smsPersistenceManager;

   /**
    * The field is named like its type, so inside methods KvDataUpgradeHelper resolves to this
    * instance field rather than the class, and the calls below are instance calls.
    */
   private KvDataUpgradeHelper  KvDataUpgradeHelper;

   public void setKvDataUpgradeHelper(KvDataUpgradeHelper kvDataUpgradeHelper) {
      KvDataUpgradeHelper = kvDataUpgradeHelper;
   }

   public void setPbmPersistenceManager(PersistenceManager pbmPersistenceManager) {
      this.pbmPersistenceManager = pbmPersistenceManager;

   }

   public void setSmsPersistenceManager(KvStorePersistenceManager smsPersistenceManager) {
      this.smsPersistenceManager = smsPersistenceManager;
   }

   @Override
   public void upgradeVasaProviders(Map<String, VasaProviderInfo> vasaProviderInfos) throws DestinationDataException {
      try {
         // The uid for the existence check comes from the value, while the map key is passed into
         // any new record alongside the provider info.
         for (Map.Entry<String, VasaProviderInfo> entry : vasaProviderInfos.entrySet()) {
            KvVendorProviderInfo kvVpInfo = smsPersistenceManager.getVasaProviderInfo(entry.getValue().getUid());

            // Stored records are left as they are, so a rerun neither duplicates nor overwrites
            // providers; with A already stored and B new, only B is saved.
            if (kvVpInfo == null) {
               kvVpInfo = new KvVendorProviderInfo(entry.getValue(), entry.getKey(), null);
               log.info("[upgradeVasaProviders] Upgrading VASA provider data : {}", kvVpInfo);
               smsPersistenceManager.save(kvVpInfo);
            }
         }
      } catch (Exception e) {
         log.error("[upgradeVasaProviders] Failed to upgrade VASA provider data!", e);
         throw new DestinationDataException(e);
      }
   }

   @Override
   public void upgradeProfiles(List<CapabilityBasedProfile> profiles) throws DestinationDataException {
      try {
         log.info("[upgradeProfiles] Upgrading storage profile data.");
         // Passes the whole list on; how profiles are converted and stored is up to the helper.
         KvDataUpgradeHelper.upgradeProfiles(profiles);
      } catch (Exception e) {
         log.error("[upgradeProfiles] Failed to upgrade storage profile data!", e);
         throw new DestinationDataException(e);
      }
   }

   @Override
   public void upgradeAssociations(List<EntityAssociationData> entityAssociationData) throws DestinationDataException {
      try {
         log.info("[upgradeAssociations] Upgrading profile association data.");
         KvDataUpgradeHelper.upgradeAssociations(entityAssociationData);
      } catch (Exception e) {
         log.error("[upgradeAssociations] Failed to upgrade profile assocation data!", e);
         throw new DestinationDataException(e);
      }
   }

   /**
    * Association and rollup compliance upgrades follow the same log, delegate and wrap pattern as
    * upgradeProfiles.
    */
   @Override
   public void upgradeRollupComplianceResults(List<RollupComplianceResult> rollupComplianceResults) throws DestinationDataException {
      try {
         log.info("[upgradeRollupComplianceResults] Upgrading rollup compliance data.");
         KvDataUpgradeHelper.upgradeRollupComplianceResults(rollupComplianceResults);
      } catch (Exception e) {
         log.error("[upgradeRollupComplianceResults] Failed to upgrade rollup compliance data!", e);
         throw new DestinationDataException(e);
      }
   }

   @Override
   public void upgradeAllDatastoreIdsForComputeCompliance(List<String> datastoreQsIdList) throws DestinationDataException {
      // The list passes unchanged to upgradeDatastoreComputeComplianceData, the one helper call
      // whose name differs from this method's.
      try {
         log.info("Upgrading datastore compute compliance data.");
         KvDataUpgradeHelper.upgradeDatastoreComputeComplianceData(datastoreQsIdList);
      } catch (Exception e) {
         log.error("Failed to upgrade datastore compute compliance data!", e);
         throw new DestinationDataException(e);
      }
   }

   /**
    * Takes no input: the helper finds the IO filter policy data itself, as it also does for
    * upgradeOutOfDateCompliance below.
    */
   @Override
   public void upgradeIoFilterPolicies() throws DestinationDataException {
      try {
         log.info("Upgrading IO Filter policies");
         KvDataUpgradeHelper.upgradeIoFilterPolicies();
      } catch (Exception e) {
         log.error("Failed to upgrade IO Filter policies!", e);
         throw new DestinationDataException(e);
      }
   }

   @Override
   public void upgradeOutOfDateCompliance() throws DestinationDataException {
      try {
         log.info("Upgrading out of date compliance");
         KvDataUpgradeHelper.upgradeOutOfDateCompliance();
      } catch (Exception e) {
         log.error("Failed to upgrade out of date compliance!", e);
         throw new DestinationDataException(e);
      }
   }
}

/*
 * Moves storage policy service data into the new installation during a product upgrade, as a fixed
 * sequence of steps driven by upgrade(). Most steps read from the source reader and pass any
 * non-null result to the destination upgrader. The association step instead starts from the
 * profiles already written to the destination. The three collaborators are injected through
 * setters and must be set before upgrade() runs. An exception from any step stops the sequence, so
 * the later steps and the final flag reset do not run.
 */
package com.vmware.sps.upgrade;

import com.vmware.pbm.profile.impl.EntityAssociationData;
import com.vmware.sps.upgrade.destination.read.SpsDestinationDataReader;
import com.vmware.sps.upgrade.destination.upgrade.SpsDestinationDataUpgrader;
import com.vmware.sps.upgrade.fault.DestinationDataException;
import com.vmware.sps.upgrade.fault.SourceDataException;
import com.vmware.sps.upgrade.source.SpsSourceDataReader;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.sms.util.KeyStoreHelper;
import com.vmware.vim.sms.util.ServiceConfig;
import com.vmware.vim.storage.common.kv.VersionedObject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpsDataUpgrader {
   private final static Logger log = LoggerFactory.getLogger(SpsDataUpgrader.class);

   /**
    * Used only on the branch for sources other than 6.0, and only after initialize() has been
    * called with the upgrade parameters.
    */
   private SpsSourceDataReader sourceDataReader;

   private SpsDestinationDataUpgrader destinationDataUpgrader;
   private SpsDestinationDataReader destinationDataReader;

   public void setSourceDataReader(SpsSourceDataReader sourceDataReader) {
      this.sourceDataReader = sourceDataReader;
   }

   public void setDestinationDataUpgrader(
         SpsDestinationDataUpgrader destinationDataUpgrader) {
      this.destinationDataUpgrader = destinationDataUpgrader;
   }

   public void setDestinationDataReader(SpsDestinationDataReader destinationDataReader) {
      this.destinationDataReader = destinationDataReader;
   }

   public void upgrade(UpgradeParameters upgradeParams) throws SourceDataException,
         DestinationDataException, Exception {
      log.info("[upgrade] Beginning SPS upgrade");

      // The version must be non-null, because startsWith is called on it directly; "6.0.3" takes
      // the first branch, while "6.5.0" takes the full migration.
      String sourceVcVersion = upgradeParams.getSourceVcVersion();
      if (sourceVcVersion.startsWith("6.0")) {
         // This branch only rewrites data already in the destination store, so the source reader
         // is never initialized or read.
         upgradeIoFilterPolicies();
         upgradeOutOfDateCompliance();
      } else {

         // Initialization has to come before every source read in the steps below.
         sourceDataReader.initialize(upgradeParams);
         log.info("[upgrade] Source data initialization completed successfully!");

         upgradeCertificates();
         log.info("[upgrade] Certificates upgrade completed successfully!");

         upgradeVasaProviders();
         log.info("[upgrade] VASA providers upgrade completed successfully!");

         // Profiles are written before associations because upgradeAssociations walks the profiles
         // it finds in the destination.
         upgradeProfiles();
         log.info("[upgrade] Storage profiles upgrade completed successfully!");

         upgradeAssociations();
         log.info("[upgrade] Profile associations upgrade completed successfully!");

         upgradeCompliance();
         log.info("[upgrade] Rollup compliance upgrade completed successfully!");

         upgradeDatastoreComputeCompliance();
         log.info("[upgrade] Datastore compute compliance upgrade completed successfully!");

         // Reached only if every earlier step succeeded; it clears the upgrade-ongoing flag in
         // ServiceConfig.
         postUpgradeTasks();
         log.info("[upgrade] Post upgrade tasks completed successfully!");
      }

      log.info("[upgrade] Completed SPS upgrade");
   }

   private void upgradeCertificates() throws Exception {
      KeyStoreHelper.importLocalStoresToVecsStore();
   }

   private void upgradeVasaProviders() throws SourceDataException, DestinationDataException {
      Map<String, VasaProviderInfo> vasaProviders = sourceDataReader.getAllVasaProviders();
      // A null map means there is nothing to migrate, so the step is skipped without error; the
      // other source-driven steps treat null the same way.
      if (vasaProviders != null) {
         destinationDataUpgrader.upgradeVasaProviders(vasaProviders);
      }
   }

   private void upgradeIoFilterPolicies() throws DestinationDataException {
      destinationDataUpgrader.upgradeIoFilterPolicies();
   }

   private void upgradeOutOfDateCompliance() throws DestinationDataException {
      destinationDataUpgrader.upgradeOutOfDateCompliance();
   }

   public void upgradeProfiles() throws SourceDataException, DestinationDataException {
      List<CapabilityBasedProfile> profiles = sourceDataReader.getAllProfiles();
      if (profiles != null) {
         destinationDataUpgrader.upgradeProfiles(profiles);
      }
   }

   /**
    * For each profile now in the destination, looks up its associations in the source by profile
    * id and upgrades them one profile at a time. The destination list must be non-null, and a
    * profile whose source associations are null is skipped.
    */
   public void upgradeAssociations() throws SourceDataException, DestinationDataException {
      List<VersionedObject<CapabilityBasedProfile>> profiles = destinationDataReader
            .getAllCapabilityBasedProfiles();
      for (VersionedObject<CapabilityBasedProfile> profile : profiles) {
         List<EntityAssociationData> entityAssociationDataList = sourceDataReader
               .getAssociations(profile.getValue().getProfileId());
         if (entityAssociationDataList != null) {
            destinationDataUpgrader.upgradeAssociations(entityAssociationDataList);
         }
      }
   }

   private void upgradeCompliance() throws SourceDataException, DestinationDataException {
      List<RollupComplianceResult> rollupComplianceList = sourceDataReader
            .getAllRollupComplianceResults();
      if (rollupComplianceList != null) {
         destinationDataUpgrader.upgradeRollupComplianceResults(rollupComplianceList);
      }
   }

   private void upgradeDatastoreComputeCompliance() throws SourceDataException,
         DestinationDataException {
      List<String> datastoreIdList = sourceDataReader.getAllDatastoreIdsForComputeCompliance();
      if (datastoreIdList != null) {
         destinationDataUpgrader
               .upgradeAllDatastoreIdsForComputeCompliance(sourceDataReader
                     .getAllDatastoreIdsForComputeCompliance());
      }
   }

   private void postUpgradeTasks() {
      ServiceConfig.setUpgradeOngoing(false);
   }

}

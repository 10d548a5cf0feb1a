package com.vmware.sps;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.compliance.ComplianceService;
import com.vmware.pbm.profile.ProfileService;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.datastore.StorageCapabilityServiceImpl;
import com.vmware.sps.fault.SpsInitializedException;
import com.vmware.sps.pbm.PBMMetadataFactory;
import com.vmware.sps.pbm.PBMProviderFactory;
import com.vmware.sps.pbm.placement.VasaProcessor;
import com.vmware.sps.qs.SpsQsProvider;
import com.vmware.sps.upgrade.UpgradeISData;
import com.vmware.sps.util.SpringService;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.sps.util.SpsQsConnector;
import com.vmware.sps.vp.PeriodicStaleVpDataCleanupThread;
import com.vmware.vim.sms.policy.PolicyManagerImpl;
import com.vmware.vim.sms.upgrade.UpgradeCheck;
import com.vmware.vim.sms.util.KeyStoreHelper;
import com.vmware.vim.sms.util.ServiceConfig;
import com.vmware.vim.sms.util.SmsLocalService;
import com.vmware.vim.storage.common.kv.KvClientManager;
import com.vmware.vim.storage.common.util.Features;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides an object which starts the Storage Policy Service.
 */
public class SpsLocalService {

   /**
    * Name of Spring framework configuration XML.
    */
   String _xmlFileName;

   private static final Logger _logger = LoggerFactory.getLogger(SpsLocalService.class);

   /**
    * Spring service responsible for the framework management.
    */
   private SpringService _springService;

   /**
    * Connector to Query Service.
    */
   private SpsQsConnector _spsQsConnector;

   private PBMProviderFactory _pbmProviderFactory;

   private PolicyManagerImpl _policyManager;

   /**
    * Thread for cleanup of stale VPs
    */
   private PeriodicStaleVpDataCleanupThread _periodicStaleVpDataCleanupThread;

   private final PbmLocalService _pbmLocalService;
   private final SmsLocalService _smsLocalService;

   /**
    * Creates an instance of the SpsLocalService.
    *
    * @param xmlFileName
    *           The path of the Spring framework configuration XML file.
    * @throws SpsInitializedException
    *            if an error occurs during service initialization
    */
   public SpsLocalService(String xmlFileName, PbmLocalService pbmLocalService,
         SmsLocalService smsLocalService) {
      _xmlFileName = xmlFileName;
      _pbmLocalService = pbmLocalService;
      _smsLocalService = smsLocalService;
      // Runs in the constructor, so a bad Spring config makes construction fail with
      // SpsInitializedException.
      initialize();
   }

   /**
    * Creates the Spring service and, with RISE enabled, the stale VP cleanup thread.
    */
   private void initialize() {
      try {
         _logger.info("Using Spring configuration file: {}", _xmlFileName);
         _springService = new SpringService(_xmlFileName);

         // With RISE disabled the cleanup thread stays null; stop() checks for that.
         if (Features.isEnabled("RISE")) {
            _periodicStaleVpDataCleanupThread =
                  (PeriodicStaleVpDataCleanupThread) _springService.getBean("periodicStaleVpDataCleanupThread");
         }
      } catch (Exception e) {
         _logger.error("Storage Policy Service could not be initialized: ", e);
         // Every failure is wrapped as SpsInitializedException, which is unchecked here, so
         // callers are not forced to catch it.
         throw new SpsInitializedException("Storage Policy Service could not be initialized.\n", e);
      }
   }

   /**
    * Initializes the KV client manager.
    */
   public void run() {
      try {
         // Get the KV client manager bean and initialize it.
         KvClientManager kvClientManager = (KvClientManager) _springService.getBean("kvClientManager");
         kvClientManager.init();
      } catch (Exception e) {
         _logger.error("Storage Policy Service could not be initialized: ", e);
         throw new SpsInitializedException("Storage Policy Service could not be initialized.\n", e);
      }
   }

   public void stop() throws Exception {
      if (_periodicStaleVpDataCleanupThread != null) {
         _periodicStaleVpDataCleanupThread.stop();
      }
   }

   public ProfileProcessor getprofileProcessor() {
      return (ProfileProcessor) _springService.getBean("profileProcessor");
   }

   public VasaProcessor getVasaProcessor() {
      return (VasaProcessor) _springService.getBean("placementVasaProcessor");
   }

   /**
    * Connects to Query Service, runs the IS and KV store upgrades and registers capability
    * metadata.
    */
   public void initializeAndUpgradeISData() {
      try {

         // Connect to Query Service
         _spsQsConnector = (SpsQsConnector) _springService.getBean("spsQsConnector");
         _spsQsConnector.connect();

         // With RISE enabled, registration with Query Service and the whole IS/KV upgrade block
         // are skipped.
         if (!Features.isEnabled("RISE")) {
            // SPS QueryService provider registration
            _logger.info("Registering SPS to Query Service");
            SpsQsProvider.register();
         }
         if (_smsLocalService != null) {
            _policyManager = _smsLocalService.getPolicyManager();
         }

         // Initialize the PBM plugins.
         PBMMetadataFactory pbmMetadataFactory =
               (PBMMetadataFactory) _springService.getBean("pbmMetadataFactory");

         if (_pbmLocalService != null) {
            _pbmProviderFactory = (PBMProviderFactory) _springService.getBean("pbmProviderFactory");
         }

         if (!Features.isEnabled("RISE")) {
            // Starts true, so when no IS upgrade is required the KV store upgrade below still
            // runs.
            boolean isIsUpgradeSucessful = true;
            if (_pbmLocalService != null && _pbmLocalService.isISUpgradeRequired()
                  && SpsConfiguration.isUpgradeEnabled()) {
               _logger.info("Beginning SPS upgrade.");
               // Set the VECS and VC related information in context for upgrade.
               KeyStoreHelper.importLocalStoresToVecsStore();

               // This is done to trigger IS upgrade.
               ProfileService profileService = _pbmLocalService.getProfileService();
               ComplianceService complianceService = _pbmLocalService.getComplianceService();
               InventoryService inventoryService =
                     (InventoryService) _springService.getBean("inventoryService");
               UpgradeISData upgradeISData =
                     new UpgradeISData(inventoryService, profileService, complianceService,
                           pbmMetadataFactory);

               // The KV upgrade and the clearing of upgradeOngoing depend on this result; on
               // failure both are left for the next restart.
               isIsUpgradeSucessful = upgradeISData.upgrade();
               if(isIsUpgradeSucessful) {
                  if (_smsLocalService != null) {
                     _smsLocalService.enableKvStoreUpgrade();
                  }
                  if (_pbmLocalService != null) {
                     _pbmLocalService.enableKvStoreUpgrade();
                  }

                  // Set the upgradeOngoing flag to false so that other services can resume normal
                  // functioning.
                  ServiceConfig.setUpgradeOngoing(false);
                  _logger.debug("Marked upgradeOngoing flag to false.");
                  // Cleared only after success, so a failed IS upgrade is attempted again on the
                  // next start.
                  _pbmLocalService.disableIsUpgrade();
                  _logger.info("IS upgrade completed successfully.");
               } else {
                  _logger.info("IS upgrade failed. SPS will retry IS upgrade again after a restart.");
               }
            } else {
               _logger.info("Not running IS upgrade.");
            }

            // Runs whether or not the IS upgrade succeeded.
            initializeStorageCapabilityService();

            // Run KV store upgrade unless IS upgrade failed.
            if (isIsUpgradeSucessful) {
               // Upgrade the data in the KV store
               if (_smsLocalService != null) {
                  _smsLocalService.upgradeKvData();
               }

               if (_pbmLocalService != null) {
                  _pbmLocalService.upgradeKVData();
               }
            } else {
               _logger.info("Not running KV store upgrade as IS upgrade failed.");
            }

            // Marked complete even when the IS upgrade failed and the KV upgrade was skipped.
            UpgradeCheck.setUpgradeComplete();

         }
         // Register the common and PMem capability metadata.
         pbmMetadataFactory.registerCommonCapabilityMetadata();
         // Runs in both RISE modes, after any upgrade has finished.
         pbmMetadataFactory.registerPMemCapabilityMetadata();

      } catch (Exception e) {
         _logger.error("Storage Policy Service could not be initialized: ", e);
         throw new SpsInitializedException("Storage Policy Service could not be initialized.\n", e);
      }
   }

   /**
    * Initializes the storage capability service.
    */
   public void initializeStorageCapabilityService() {
      try {

         StorageCapabilityServiceImpl storageCapabilityServiceImpl =
               (StorageCapabilityServiceImpl) _springService.getBean("storageCapabilityService");

         storageCapabilityServiceImpl.initializeService();

      } catch (Exception e) {
         _logger.error("Storage Policy Service could not be initialized: ", e);
         throw new SpsInitializedException("Storage Policy Service could not be initialized.\n", e);
      }
   }

   /**
    * Starts Background Threads for SPS which are not a part of IS upgrade.
    */
   public void startBackgroundThreads() {

      // Start the stale VP data cleanup thread
      if (Features.isEnabled("RISE")) {
         // Uses the bean fetched in initialize() under the same feature check.
         _periodicStaleVpDataCleanupThread.start();
      }
   }

}

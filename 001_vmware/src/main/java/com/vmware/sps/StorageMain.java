package com.vmware.sps;

import com.vmware.pbm.app.PbmLocalService;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.spbm.domain.util.ProfileProcessor;
import com.vmware.sps.fault.SpsInitializedException;
import com.vmware.sps.pbm.placement.VasaProcessor;
import com.vmware.vim.sms.util.SmsLocalService;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.external.VpxdConnectionInitializer;
import com.vmware.vim.storage.common.util.OperationIdUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Starts the PBM, SMS and SPS containers in one process. The three services are static so the
 * shutdown hook and the static getters can reach them; PBM and SMS may stay null when their config
 * property is absent, SPS never does once loading succeeds.
 */
public class StorageMain {
   private static final Logger _logger = LoggerFactory.getLogger(StorageMain.class);
   private static PbmLocalService _pbmLocalService;
   private static SmsLocalService _smsLocalService;
   private static SpsLocalService _spsLocalService;

   /**
    * Main entry point
    */
   public static void main(String[] args) throws Exception {
      // Any failure during startup is logged and rethrown, so main ends with the exception instead
      // of leaving a half-started service running.
      try {
         // General common initialization
         ApplicationContext commonAppContext = commonInitialization();

         // Load the PBM/VLSI proxies running in a subset of all containers.
         loadPbmService(commonAppContext);
         // Load the SMS/VASA proxies running in a subset of all containers.
         // SMS needs to be initialized before SPS and after PBM!
         loadSmsService(commonAppContext);
         // Load the SPS specific singleton. The SPS specific beans and VASA provider specific configuration is contained in the xml.
         loadSpsService();

         // Register shutdown hook for proper cleanup of daemon threads
         registerShutdownHook();

         // Initializes all required components without starting any background threads
         if (_pbmLocalService != null) _pbmLocalService.run();
         // Initializes all required components without starting any background threads
         if (_smsLocalService != null) _smsLocalService.run();
         // Initializes all required components without starting any background threads
         // This method also performs upgrade of SPS's IS data
         _spsLocalService.initializeAndUpgradeISData();
         // initializes all required components without starting any background threads
         _spsLocalService.run();

         // Initialization is complete, start all relevant background threads
         if (_pbmLocalService != null) _pbmLocalService.startBackgroundThreads();
         // Start SMS threads
         if (_smsLocalService != null) _smsLocalService.startBackgroundThreads();

         // SPS background threads start unconditionally, after PBM and SMS, because SPS was built
         // with references to whichever of them were loaded.
         _spsLocalService.startBackgroundThreads();

         // Create system policies
         if (_pbmLocalService != null) _pbmLocalService.createSystemProfiles();

         // Create policy components and rule-set samples
         if (_pbmLocalService != null) _pbmLocalService.createSamplePolicyComponents();

         // Block the MAIN thread
         if (_pbmLocalService != null) _pbmLocalService.join();

         // Block the MAIN thread
         if (_smsLocalService != null) _smsLocalService.join();

      } catch (Exception e) {
         // The shutdown hook may already be registered here, so stop is still attempted on
         // whatever was created before the failure.
         _logger.error("Exception when running SPS service ", e);
         throw e;
      }
   }

   /**
    * Common initialization
    */
   public static ApplicationContext commonInitialization() throws Exception {
      // Runs first so the work below is logged under the main thread's operation id.
      OperationIdUtil.setMainThreadOpId();

      // If not set on command line or already set in the config, set the VLSI thread
      // pool size to our specific values.
      PbmLocalService.setVlsiThreadPoolSizes();

      // Initialize the spring application container
      String commonBeansFilename = "../conf/common-spring-config.xml";
      // The path is relative, so the process must be started from a working directory where
      // ../conf exists.
      ApplicationContext commonAppContext = CommonSpringService.createSpringAppContext(commonBeansFilename, null);

      // Initialize vpxd connection & admin 
      VpxdConnectionInitializer vpxdConnectionInitializer =
         commonAppContext.getBean(VpxdConnectionInitializer.class);
      vpxdConnectionInitializer.initAdminVpxdConnection();
      // The vpxd admin connection must be initialized before this call; the result is discarded
      // here.
      PBMUtils.getVcServerGuid();

      return commonAppContext;
   }

   /**
    * Load the SMS specific singleton. The SMS specific beans and VASA provider specific configuration is contained in an external xml.
    */
   private static void loadSmsService(ApplicationContext commonAppContext){
      // Read config file that contains all the SMS specific beans
      String smsConfigFileName = System.getProperty("sms.config");
      // An unset or empty sms.config both skip SMS, leaving _smsLocalService null.
      boolean runSms = smsConfigFileName != null && !smsConfigFileName.isEmpty();

      if (runSms) {
         // This dereferences _pbmLocalService, so enabling SMS without pbm.config throws a
         // NullPointerException. PBM must therefore be loaded first.
         _logger.info("Starting SMS container using config file: {}", smsConfigFileName);
         // Create the SMS local service and all beans from the container singleton.
         _smsLocalService = SmsLocalService.initInstance(commonAppContext);
         // Set the PBM specific data access bean to the SMS proxy so that VASA providers effectively talks to the PBM singleton
         _smsLocalService.setProfileManager(_pbmLocalService.getProfileManager());
      } else {
         _logger.error("Don't start SMS container as config file is missing.");
      }
   }

   /**
    * Load the PBM specific singleton. The PBM specific beans and profile store implementation is contained in an external xml.
    */
   private static void loadPbmService(ApplicationContext commonAppContext) throws Exception{
      // Read config file that contains all the PBM specific beans
      String pbmConfigFileName = System.getProperty("pbm.config");
      // An unset or empty pbm.config both skip PBM, leaving _pbmLocalService null for the rest of
      // the run.
      boolean runPbm = pbmConfigFileName != null && !pbmConfigFileName.isEmpty();

      if (runPbm) {
         _logger.info("Starting PBM container using config file: {}", pbmConfigFileName);
         // Create the PBM local service and all beans from the container singleton.
         _pbmLocalService = PbmLocalService.initInstance(commonAppContext);
      } else {
         _logger.error("Don't start PBM container as config file is missing.");
      }
   }

   /**
    * Load the SPS specific singleton. The SPS specific beans and VASA provider specific configuration is contained in an external xml.
    */
   private static void loadSpsService() throws Exception{
      // Read config file that contains all the SPS specific beans
      String _xmlFileName = System.getProperty("xml.config");
      // Unlike PBM and SMS, SPS is mandatory: a missing xml.config aborts startup. An empty value
      // is not rejected here.
      if (_xmlFileName == null) {
         _logger.error("xmlFileName is null");
         throw new SpsInitializedException("Missing value of xml.config system property.");
      }
      // Create the SPS local service and all beans from the container singleton.
      _logger.info("Starting SPBM container using config file: {}", _xmlFileName);
      // Must run after loadPbmService and loadSmsService, because it receives their current
      // values, possibly null.
      _spsLocalService = new SpsLocalService(_xmlFileName, _pbmLocalService, _smsLocalService);
   }

   		  
   		
   /**
    * Throws a NullPointerException if called before loadSpsService has succeeded.
    */
   public static ProfileProcessor getprofileProcessor() {
		return _spsLocalService.getprofileProcessor();
   }
   
   public static VasaProcessor getVasaProcessor(){
	   return _spsLocalService.getVasaProcessor();
   }
			  

   /**
    * Perform orderly shutdown of daemon threads when JVM terminates
    */
   private static void registerShutdownHook() {
      _logger.info("Registering shutdown hook for SPS service");
      // Each component is stopped in its own try block, so a failure in one still lets the others
      // stop. The order is PBM, SPS, SMS.
      Thread shutdownHook = new Thread("sps-shutdown") {
         @Override
         public void run() {
           if (_pbmLocalService != null) {
             try {
              _pbmLocalService.stop();
              _logger.debug("Completed shutdown of PBM component");
             } catch (Exception e) {
              _logger.error("Exception encountered while shutting down PBM component", e);
             }
           }
           if (_spsLocalService != null) {
             try {
               _spsLocalService.stop();
               _logger.debug("Completed shutdown of SPS component");
             } catch (Exception e) {
               _logger.error("Exception encountered while shutting down SPS component", e);
             }
           }
           if (_smsLocalService != null) {
             try {
               _smsLocalService.stop();
               _logger.debug("Completed shutdown of SMS component");
             } catch (Exception e) {
               _logger.error("Exception encountered while shutting down SMS component", e);
             }
           }
           _logger.info("Completed shutdown hook execution for SPS service");
         }
      };
      Runtime.getRuntime().addShutdownHook(shutdownHook);
      _logger.info("Successfully registered shutdown hook for SPS service");
   }
}

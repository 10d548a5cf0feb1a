/*
 * Boots and runs the local policy-based management service as one process-wide instance, built
 * once by initInstance from a Spring configuration named by the pbm.config system property.
 * Construction pulls the service's beans from that context, choosing query-service pollers and a
 * publisher or a tag change poller and VM delete listener by the RISE flag, and an FCD cleanup
 * scheduler by the FCD flag. The lifecycle order is initInstance, run (KV client, pollers, HTTP
 * server), startBackgroundThreads for scheduled jobs, join to block, and stop to tear down
 * whatever was created. Providers can be registered or unregistered in-process through the service
 * instance's registries, with blocking futures whose failures are rethrown as InvalidArgument or
 * PBMFault. It also reads and writes an upgrade flag in the query service and sizes the VLSI
 * thread pool by VC size.
 */
package com.vmware.pbm.app;

import com.vmware.pbm.compliance.ComplianceService;
import com.vmware.pbm.compliance.impl.PeriodicDatastoreComplianceChecker;
import com.vmware.pbm.compliance.impl.StaleAssociationCleanup;
import com.vmware.pbm.drp.StaleDefaultProfileForHubCleaner;
import com.vmware.pbm.fcd.FcdHelper;
import com.vmware.pbm.fcd.StaleFcdAssociationCleanup;
import com.vmware.pbm.impl.ServiceInstanceImpl;
import com.vmware.pbm.profile.CapabilityBasedProfileCreatorService;
import com.vmware.pbm.profile.ProfileService;
import com.vmware.pbm.qs.AbstractPbmQsPoller;
import com.vmware.pbm.qs.PBMQsClient;
import com.vmware.pbm.qs.PBMQsProvider;
import com.vmware.pbm.qs.PbmQsPublisher;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.pbm.qs.listener.DatastoreTagChangePoller;
import com.vmware.pbm.upgrade.KvDataUpgrader;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.SpringService;
import com.vmware.pbm.vc.impl.VmDeleteListener;
import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.binding.pbm.association.AssociationProviderRegistry;
import com.vmware.vim.binding.pbm.association.provider.AssociationProvider;
import com.vmware.vim.binding.pbm.association.provider.AssociationProviderInfo;
import com.vmware.vim.binding.pbm.compliance.ComplianceProviderRegistry;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProvider;
import com.vmware.vim.binding.pbm.compliance.provider.ComplianceProviderInfo;
import com.vmware.vim.binding.pbm.fault.NotFound;
import com.vmware.vim.binding.pbm.fault.PBMFault;
import com.vmware.vim.binding.pbm.placement.HubFinderRegistry;
import com.vmware.vim.binding.pbm.placement.PlacementHubFinder;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ProfileProviderRegistry;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProvider;
import com.vmware.vim.binding.pbm.profile.provider.ProfileProviderInfo;
import com.vmware.vim.binding.pbm.provider.Provider;
import com.vmware.vim.binding.pbm.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.storage.common.app.CommonSpringService;
import com.vmware.vim.storage.common.kv.KvClientManager;
import com.vmware.vim.storage.common.util.Features;
import com.vmware.vim.storage.common.util.PropertiesWrapper;
import com.vmware.vim.storage.common.util.SystemUtils;
import com.vmware.vim.storage.common.util.UUIDFactory;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.http.Server;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Holds the beans taken from the Spring context so that run, startBackgroundThreads and stop can
 * drive them; fields left null because a feature flag is off are skipped by the null checks in run
 * and stop.
 */
public class PbmLocalService {

   /*---------------------------- Members ---------------------------------*/
   private static Logger           _logger = LoggerFactory
                                               .getLogger(PbmLocalService.class);
   /**
    * Path of the Spring configuration, read from the pbm.config system property; initialize fails
    * when that property is unset.
    */
   protected String                _xmlFileName;
   /**
    * Assigned only in run, so join needs run to have been called first, and stop skips it while it
    * is still null.
    */
   protected Server                _httpServer;
   protected SpringService         _springService;
   protected int                   SESSION_TIME_OUT = 30000;
   /**
    * Holds the single instance and also serves as the lock object in initInstance.
    */
   private static AtomicReference<PbmLocalService>  _serviceRef = new AtomicReference<>();
   /**
    * Both query-service pollers are fetched only when RISE is disabled; otherwise they stay null
    * and run and stop skip them.
    */
   private AbstractPbmQsPoller     _pbmQsPoller;
   private AbstractPbmQsPoller     _pbmQsTagAssociationPoller;
   /**
    * The same "profileManager" bean is kept here and in _profileService under two interface types.
    */
   private ProfileManager          _profileManager;
   private ProfileService          _profileService;
   private ComplianceService       _complianceService;
   private FcdHelper               _fcdHelper;

   // Used for checking datastore policy compliance
   private PeriodicDatastoreComplianceChecker _dsComplianceChecker;

   private StaleAssociationCleanup _staleAssociationCleaner;

   private StaleDefaultProfileForHubCleaner _staleDefaultProfileForHubCleaner;

   /**
    * Set only when FCD is enabled; it is handed to the FCD association cleaner in
    * startBackgroundThreads and shut down in stop.
    */
   private ScheduledThreadPoolExecutor _periodicJobScheduler;

   /**
    * Set only when FCD is enabled, together with _periodicJobScheduler; a null value means no FCD
    * cleanup is scheduled.
    */
   private StaleFcdAssociationCleanup _staleFcdAssociationCleaner;

   /**
    * Fetched only when RISE is disabled; startBackgroundThreads repeats the flag check instead of
    * testing for null.
    */
   private PbmQsPublisher _pbmQsPublisher;

   /**
    * Used by createSystemProfiles and createSamplePolicyComponents.
    */
   private CapabilityBasedProfileCreatorService _cbpProfileCreator;

   private KvClientManager                    _kvClientManager;

   /**
    * Classpath resource name that getServerGUIDFromSourceVC loads to find a source server GUID.
    */
   private static final String PBM_PROPERTY_UPDATE = "pbm.properties.upgrade";

   /**
    * enableKvStoreUpgrade marks the data as needing an upgrade, and upgradeKVData runs the
    * upgrade.
    */
   private KvDataUpgrader                     _kvDataUpgrader;

   /**
    * Fetched only when RISE is enabled, and started and stopped only when it is non-null.
    */
   private VmDeleteListener                   _vmDeleteListener;

   /**
    * Fetched only when RISE is enabled, in place of the two query-service pollers.
    */
   private DatastoreTagChangePoller           _tagChangePoller;

   /*--------------------------- Constructors -----------------------------*/
   /**
    * Private constructor
    * @throws Exception Fail to start pbm local service
    */
   private PbmLocalService(ApplicationContext commonAppCtx) throws Exception {
      // All wiring happens here; if it throws, the exception reaches initInstance before anything
      // is stored, so a later call can try again.
      initialize(commonAppCtx);
   }

   /*--------------------------- Methods ----------------------------------*/

   /**
    * Initialize the PbmLocalService
    * Creates the SpringService and checks preconditions
    */
   protected void initialize(ApplicationContext commonAppCtx) throws Exception {
      // Precondition: without pbm.config there is no Spring file to load, so construction stops
      // before any bean is created.
      _xmlFileName = System.getProperty("pbm.config");
      if (_xmlFileName == null) {
         throw new Exception("Missing value of pbm.config system property");
      }
      if (_logger.isInfoEnabled()) {
         _logger.info(String.format("Using Spring configuration file: '%1$s'", _xmlFileName));
      }

      // The value is null when the upgrade resource is absent, lacks the key, or fails to load; it
      // only seeds the server GUID setup below.
      String sourceServerGUID = getServerGUIDFromSourceVC();
      // Sets up the pbm.serverGuid property, passing the source server guid
      // read from the upgrade properties (may be null)
      new UUIDFactory.PropertyFileBased(
            "pbm.properties", "pbm.serverGuid", "##PBM_SERVER_GUID##", sourceServerGUID);
      // Every getBean call in this class reads from this SpringService, so it must be created
      // before any field below is filled.
      _springService = SpringService.getInstance(
            CommonSpringService.createSpringAppContext(_xmlFileName, commonAppCtx));

      // Exactly one of the two poller setups is chosen: the tag change poller with RISE, or the
      // two query-service pollers without it.
      if (Features.isEnabled("RISE")) {
         _tagChangePoller = (DatastoreTagChangePoller) _springService
               .getBean("tagChangePoller");
      } else {
         _pbmQsTagAssociationPoller = (AbstractPbmQsPoller) _springService
               .getBean("pbmQsTagAssociationPoller");
         _pbmQsPoller = (AbstractPbmQsPoller) _springService
               .getBean("pbmQsPoller");
      }

      _profileManager = (ProfileManager) _springService.getBean("profileManager");
      // The same bean as on the line above, so that bean must implement both ProfileManager and
      // ProfileService, or this cast fails.
      _profileService = (ProfileService) _springService.getBean("profileManager");
      _complianceService = (ComplianceService) _springService
            .getBean("complianceManager");
      _fcdHelper = (FcdHelper) _springService.getBean("fcdHelper");

      _dsComplianceChecker = (PeriodicDatastoreComplianceChecker) _springService
            .getBean("periodicDatastoreComplianceChecker");

      _staleAssociationCleaner = (StaleAssociationCleanup) _springService
            .getBean("staleAssociationCleaner");

      _staleDefaultProfileForHubCleaner = (StaleDefaultProfileForHubCleaner) _springService
            .getBean("staleDefaultProfileForHubCleaner");

      // The scheduler and the FCD cleaner are fetched together, so the cleaner is never scheduled
      // without a scheduler.
      if (Features.isEnabled("FCD")) {
         _periodicJobScheduler = (ScheduledThreadPoolExecutor)
                     _springService.getBean("periodicJobScheduler");
         _staleFcdAssociationCleaner = (StaleFcdAssociationCleanup)
                     _springService.getBean("staleFcdAssocCleaner");
      }

      _kvClientManager = (KvClientManager) _springService
                        .getBean("kvClientManager");

      _kvDataUpgrader = (KvDataUpgrader) _springService.getBean("kvDataUpgrader");

      // Mirrors the RISE check above, so the publisher exists only in the configuration that also
      // has the query-service pollers.
      if (!Features.isEnabled("RISE")) {
         _pbmQsPublisher = (PbmQsPublisher) _springService
               .getBean("pbmQsPublisher");
      }

      _cbpProfileCreator = (CapabilityBasedProfileCreatorService)
                              _springService.getBean("capabilityBasedProfileCreator");

      // Instantiate the kill switch bean
      _springService.getBean("killSwitch");

      // VM delete events are handled only with RISE; otherwise the field stays null and
      // startBackgroundThreads and stop skip it.
      if (Features.isEnabled("RISE")) {
         _vmDeleteListener = (VmDeleteListener)
                              _springService.getBean("vmDeleteListener");
      }
   }

   /**
    * Init and get the singleton instance of PbmLocalService
    * @return singleton instance of PbmLocalService
    * @throws Exception Fail to init PbmLocalService
    */
   public static PbmLocalService initInstance(ApplicationContext commonAppCtx)
         throws Exception {
      // Fast path: once the instance exists, it is returned without locking, and the commonAppCtx
      // of later calls is ignored.
      PbmLocalService service = _serviceRef.get();
      if (service == null) {
         synchronized(_serviceRef) {
            // Re-read under the lock so that a thread that waited behind the creator returns the
            // existing instance instead of building a second one.
            service = _serviceRef.get();
            if (service == null) {
               service = new PbmLocalService(commonAppCtx);
               // The lock makes the compare-and-set succeed; the assertion is checked only when
               // the JVM runs with assertions enabled.
               boolean changed = _serviceRef.compareAndSet(null, service);
               assert changed: "Race condition updating singleton";
            }
         }
      }
      return service;
   }

   /**
    * Return the singleton instance of PbmLocalService
    * @return singleton instance of PbmLocalService
    * @throws IllegalStateException If the service has not been initialized
    */
   public static PbmLocalService getInstance() {
      // Calling this before initInstance has completed throws instead of returning null.
      if (_serviceRef.get() == null) {
         throw new IllegalStateException("PbmLocalService not initialised");
      }
      return _serviceRef.get();
   }

   /**
    * Run the services
    * @throws Exception Fail to run pbm local service
    */
   public void run() throws Exception {
      // Same bean as _kvClientManager; the KV client is initialised before the pollers and the
      // HTTP server start, so those start only after it is ready.
      KvClientManager kvClient = (KvClientManager) _springService
            .getBean("kvClientManager");
      kvClient.init();
      // The pollers are null under RISE, so in that configuration only the KV client and the HTTP
      // server start here.
      if (_pbmQsPoller != null) {
         _pbmQsPoller.start();
      }
      if (_pbmQsTagAssociationPoller != null) {
         _pbmQsTagAssociationPoller.start();
      }
      // The HTTP server is fetched and started last; it is also what join waits on.
      _httpServer = (Server) _springService.getBean("httpServer");
      _httpServer.start();
   }

   /**
    * Start background threads and tasks.
    */
   public void startBackgroundThreads() {
      // Uses only fields set by initialize and does not depend on run; jobs are started one after
      // another, so an exception from one skips the rest.
      _logger.info("Starting background jobs in PBM");
      // Guarded by the flag rather than by a null check, matching the condition under which
      // initialize fetched the publisher.
      if (!Features.isEnabled("RISE")) {
         _pbmQsPublisher.schedule();
      }
      _complianceService.restartComputeCompliance();
      _dsComplianceChecker.start();
      _staleAssociationCleaner.start();
      _staleDefaultProfileForHubCleaner.execute();
      // Non-null only when FCD is enabled, in which case _periodicJobScheduler was fetched in the
      // same branch and is not null.
      if (_staleFcdAssociationCleaner != null) {
         _staleFcdAssociationCleaner.schedule(_periodicJobScheduler);
      }

      if (_vmDeleteListener != null) {
         // Start the VC event handler
         _vmDeleteListener.startListener();
      }

      if (_tagChangePoller != null) {
         _tagChangePoller.start();
      }
   }

   /**
    * Delegates to the capability-based profile creator; the result is not reported back to the
    * caller.
    */
   public void createSystemProfiles() {
      _logger.info("Creating system default profiles");
      _cbpProfileCreator.createSystemProfiles();
   }

   public void createSamplePolicyComponents() {
      _logger.info("Creating system sample storage policy components.");
      _cbpProfileCreator.createSamplePolicyComponents();
   }

   /**
    * Stop the services
    */
   public void stop() {
      // One try block covers every stop call, so an exception from any component is logged and the
      // components after it are not stopped.
      try {
         // Each null check lets stop run even when run was never called or a feature flag left the
         // component unset.
         if (_httpServer != null) {
            _httpServer.stop();
         }
         if (_pbmQsPoller != null) {
            _pbmQsPoller.stop();
         }
         if (_pbmQsTagAssociationPoller != null) {
            _pbmQsTagAssociationPoller.stop();
         }
         if (_dsComplianceChecker != null) {
            _dsComplianceChecker.stop();
         }
         if (_staleAssociationCleaner != null) {
            _staleAssociationCleaner.stop();
         }
         if (_periodicJobScheduler != null) {
            // shutdown stops new submissions and returns without waiting for running tasks.
            _periodicJobScheduler.shutdown();
         }
         if (_kvClientManager != null) {
            _logger.info("Stopping KV client");
            _kvClientManager.shutDown();
            _logger.info("Successfully stopped KV client");
         }
         if (_pbmQsPublisher != null) {
            _logger.info("Stopping QS publisher thread.");
            _pbmQsPublisher.stop();
            _logger.info("Successfully stopped  QS publisher thread");
         }

         if (_vmDeleteListener != null) {
            _logger.info("Stopping VM delete listener thread.");
            _vmDeleteListener.stopListener();
            _logger.info("Successfully stopped VM delete listener thread.");
         }

         if (_tagChangePoller != null) {
            _logger.info("Stopping datastore tag change poller.");
            _tagChangePoller.stop();
            _logger.info("Successfully stopped datastore tag change poller.");
         }
      } catch (Exception e) {
         _logger.error("Failed to stop http server", e);
      }
   }

   public SpringService getSpringService() {
      return _springService;
   }

   @SuppressWarnings("unchecked")
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference moref) {
      // The adapter server is looked up on every call, and the lookup uses only the moref value;
      // the unchecked cast means a wrong T shows up as a ClassCastException at the caller.
      AdapterServer adapterServer = (AdapterServer) _springService.getBean("adapterServer");
      return (T) adapterServer.lookupManagedObject(moref.getValue());
   }

   public ServiceInstanceImpl getPbmServiceInstance() {
      // Resolved from Spring on every call, so the registry getters below always go through the
      // current bean.
      return (ServiceInstanceImpl) getSpringService().getBean("serviceInstance");
   }

   public ProfileService getProfileService() {
      return _profileService;
   }

   public ComplianceService getComplianceService() {
      return _complianceService;
   }

   public ServiceInstanceContent getPbmServiceInstanceContent() {
      ServiceInstanceImpl si = getPbmServiceInstance();
      // The blocking future makes get wait until getContent has completed it.
      Future<ServiceInstanceContent> future = new BlockingFuture<>();
      si.getContent(future);
      try {
         // Any failure is logged and turned into null, so callers must handle a null content.
         return future.get();
      } catch (Exception e) {
         _logger.error("Failed to get ServiceInstanceContent", e);
         return null;
      }
   }

   /**
    * Register a provider locally (skip VC web service invoke)
    * @param providerInfo provider info
    * @param provider provider service
    * @throws InvalidArgument if providerInfo or provider is null
    * @throws PBMFault other errors if pbm service fails to handle the register request
    */
   public void registerLocalProvider(ProviderInfo providerInfo,
         Provider provider) throws InvalidArgument, PBMFault {
      // Both arguments are checked before any registry is touched, so bad input changes nothing.
      PBMUtils.checkNullOrEmptyArgument(providerInfo, "ProviderInfo");
      PBMUtils.checkNullOrEmptyArgument(provider, "Provider");
      // Register a copy of the provider's moref carrying this server's guid
      //
      ManagedObjectReference moref = provider._getRef();
      // A fresh reference is built so the provider's own reference is left unchanged: the type and
      // value are copied and the server GUID is replaced with this server's, for example value
      // "p1" paired with the local GUID.
      ManagedObjectReference newmoref = new ManagedObjectReference();
      newmoref.setType(moref.getType());
      newmoref.setValue(moref.getValue());
      newmoref.setServerGuid(PBMUtils.getServerGuid());

      // One future is shared by whichever registry branch matches; each branch first stores the
      // new reference in the info object so the registry records the local GUID.
      Future<Void> future = new ClientFutureImpl<>();
      if (providerInfo instanceof ProfileProviderInfo) {
         // Register a profile provider
         //
         ((ProfileProviderInfo) providerInfo).setProvider(newmoref);
         ProfileProviderRegistry profProvReg = getProfileProviderRegistry();
         profProvReg.registerProfileProvider(
               (ProfileProviderInfo) providerInfo, future);
      } else if (providerInfo instanceof ComplianceProviderInfo) {
         // Register a compliance provider
         //
         ((ComplianceProviderInfo) providerInfo).setProvider(newmoref);
         ComplianceProviderRegistry reg = getComplianceProviderRegistry();
         reg.registerComplianceProvider(
               (ComplianceProviderInfo) providerInfo, future);
      } else if (providerInfo instanceof PlacementHubFinder.Info) {
         // register a hub finder provider
         //
         ((PlacementHubFinder.Info) providerInfo).setFinder(newmoref);
         HubFinderRegistry reg = getHubFinderRegistry();
         reg.registerPlacementHubFinder(
               (PlacementHubFinder.Info) providerInfo, future);
      } else if (providerInfo instanceof AssociationProviderInfo) {
         // register a association provider
         //
         ((AssociationProviderInfo) providerInfo).setProvider(newmoref);
         AssociationProviderRegistry reg = getAssociationProviderRegistry();
         reg.registerAssociationProvider(
               (AssociationProviderInfo) providerInfo, future);
      }
      // Blocks and rethrows any registry failure, so the adapter server registration below happens
      // only after the registry call has succeeded.
      handleRegisterProviderResult(future);
      // Now register the managed object with AdapterServer
      //
      AdapterServer adapterServer = (AdapterServer) _springService
            .getBean("adapterServer");
      // Registering with the adapter server is what lets getManagedObject find this provider later
      // by its reference value.
      adapterServer.registerManagedObject(provider);
   }

   /**
    * Unregister a provider from local pbm service
    * @param providerType Interface type of the provider
    * @param providerId provider id
    * @throws InvalidArgument if provider type or provider id is null/empty
    * @throws NotFound if the provider is not found
    * @throws PBMFault other errors if pbm service fails to handle the unregister request
    */
   public void unregisterLocalProvider(Class<? extends Provider> providerType,
         String providerId) throws InvalidArgument,
         NotFound, PBMFault {
      // Both arguments are checked before the future is created or any registry is called.
      PBMUtils.checkNullOrEmptyArgument(providerType, "Provider type");
      PBMUtils.checkNullOrEmptyArgument(providerId, "providerId");
      Future<Void> future = new ClientFutureImpl<>();

      // Types are compared with ==, so only these four interface classes are accepted; a subtype
      // or implementing class ends in InvalidArgument.
      if (providerType == ProfileProvider.class) {
         // Unregister a profile provider
         //
         ProfileProviderRegistry profProvReg = getProfileProviderRegistry();
         profProvReg.unregisterProfileProvider(providerId, future);
      } else if (providerType == ComplianceProvider.class) {
         // Unregister a compliance provider
         //
         ComplianceProviderRegistry reg = getComplianceProviderRegistry();
         reg.unregisterComplianceProvider(providerId, future);
      } else if (providerType == PlacementHubFinder.class) {
         // Unregister a hub finder provider
         //
         HubFinderRegistry reg = getHubFinderRegistry();
         reg.unregisterPlacementHubFinder(providerId, future);
      } else if (providerType == AssociationProvider.class) {
         // Unregister an association provider
         //
         AssociationProviderRegistry reg = getAssociationProviderRegistry();
         reg.unregisterAssociationProvider(providerId, future);
      } else {
         // No registry call for this provider type would complete the future
         throw new InvalidArgument();
      }
      // Blocks until the registry completes the future and rethrows its failure, including
      // NotFound if it arrives as a PBMFault.
      handleUnregisterProviderResult(future);
   }

   /**
    * Each registry getter resolves the service instance bean again and asks it for the registry it
    * needs.
    */
   private ProfileProviderRegistry getProfileProviderRegistry() {
      return getPbmServiceInstance().getProfileProviderRegistry();
   }

   private ComplianceProviderRegistry getComplianceProviderRegistry() {
      return getPbmServiceInstance().getComplianceProviderRegistry();
   }

   private HubFinderRegistry getHubFinderRegistry() {
      return getPbmServiceInstance().getHubFinderRegistry();
   }

   private AssociationProviderRegistry getAssociationProviderRegistry() {
      return getPbmServiceInstance().getAssociationProviderRegistry();
   }

   /**
    * Waits for the future; an interrupt becomes a PBMFault, an execution failure caused by
    * InvalidArgument or PBMFault is rethrown as that cause, and any other cause becomes a PBMFault
    * carrying the wrapper's message.
    */
   private void handleRegisterProviderResult(Future<Void> future) throws InvalidArgument, PBMFault {
      try {
         future.get();
      } catch (InterruptedException e) {
         _logger.error("should not happen", e);
         PBMFault fault = new PBMFault();
         fault.setMessage(e.getMessage());
         throw fault;
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         if ((cause != null) && (cause instanceof InvalidArgument)) {
            throw (InvalidArgument) cause;
         } else if ((cause != null) && (cause instanceof PBMFault)) {
            throw (PBMFault) cause;
         } else {
            PBMFault fault = new PBMFault();
            fault.setMessage(e.getMessage());
            throw fault;
         }
      }
   }
   
   /**
    * Same mapping as handleRegisterProviderResult, used for unregistration.
    */
   private void handleUnregisterProviderResult(Future<Void> future) throws InvalidArgument, PBMFault {
      try {
         future.get();
      } catch (InterruptedException e) {
         _logger.error("should not happen", e);
         PBMFault fault = new PBMFault();
         fault.setMessage(e.getMessage());
         throw fault;
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         if ((cause != null) && (cause instanceof InvalidArgument)) {
            throw (InvalidArgument) cause;
         } else if ((cause != null) && (cause instanceof PBMFault)) {
            throw (PBMFault) cause;
         } else {
            PBMFault fault = new PBMFault();
            fault.setMessage(e.getMessage());
            throw fault;
         }
      }
   }


   /**
    * Join the services
    * @throws Exception if joining the http server fails
    */
   public void join() throws Exception {
      // Blocks the caller on the HTTP server; PbmMain calls it right after run to keep the process
      // alive.
      _httpServer.join();
   }

   /**
    * Returns the pbm.serverGuid entry from the pbm.properties.upgrade classpath resource, or null
    * when the resource is absent, the key is missing, or loading throws (the error is logged, not
    * rethrown).
    */
   private String getServerGUIDFromSourceVC() {
      String _serverGuid = null;
      try {
         InputStream propStream = getClass().getClassLoader()
               .getResourceAsStream(PBM_PROPERTY_UPDATE);
         if (propStream != null) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("[getServerGUIDFromSourceVC] Loading "
                  + PBM_PROPERTY_UPDATE);
            }
            Properties _properties = new Properties();
            _properties.load(propStream);
            if (_logger.isDebugEnabled()) {
               _logger.debug("[getServerGUIDFromSourceVC] source server GUID "
                  + _properties.getProperty("pbm.serverGuid"));
            }
            // Properties.getProperty returns null for a missing key, which initialize passes on
            // unchanged.
            _serverGuid = _properties.getProperty("pbm.serverGuid");
            if (_logger.isDebugEnabled()) {
               _logger.debug("[getServerGUIDFromSourceVC] sourceServerGUID :"
                  + _serverGuid);
            }
         } else {
            if (_logger.isDebugEnabled()) {
               _logger.debug("[getServerGUIDFromSourceVC] "
                  + PBM_PROPERTY_UPDATE + " not found");
            }
         }
         
      } catch (Exception e) {
         _logger.error("[getServerGUIDFromSourceVC] error", e);
      }
      
      return _serverGuid;
   }

   /**
    * Checks the Upgrade flag stored in the query service.
    * If the flag does not exist, it is created and set to false.
    */
   public boolean isISUpgradeRequired() {
      // Query options scoped to the PBM store, used by the single query below.
      Map<String, Object> queryOptions =
            QsUtils.buildQueryOptions("PBM", null);
      PBMQsClient qsClient = new PBMQsClient();
      InputStream is = null;
      // The query returns an item of true or false only when the stored Upgrade value equals one
      // of those strings exactly; any other value, or no Upgrade element, gives an empty result.
      String query = "let $isUpgradeRequired := (  for $doc in doc('/PBM')//Upgrade"
            + "  return   if ($doc) then      ( data($doc) )   else ( \"\" )) "
            + "return if ($isUpgradeRequired = \"false\") then (<result xmlns:qs=\"urn:vmware:queryservice\" "
            + "xmlns:vim25=\"urn:vim25\" xmlns=\"urn:pbm\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
            + "<item>false</item></result>) else if ($isUpgradeRequired = \"true\") then (<result "
            + "xmlns:qs=\"urn:vmware:queryservice\" xmlns:vim25=\"urn:vim25\" xmlns=\"urn:pbm\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><item>true</item></result>) else()";
      is = qsClient.executeNakedQueryWithOptions(
            QsUtils.getNamespaceDecls("isISUpgradeRequired") + "\n" + query + "\n", queryOptions);
      ArrayList<String> response = QsUtils.getStringFromStream(is);
      // An empty or null response is treated as a missing flag, so the flag is written as false
      // and false is returned.
      if (response != null && response.size() > 0) {
         String isUpgradeRequired = response.get(0);
         if (_logger.isDebugEnabled()) {
            _logger.debug("isUpgradeRequired is set to " + isUpgradeRequired);
         }
         // Only a first item of "true", in any case, gives true; every other value falls through
         // to false.
         if (isUpgradeRequired.equalsIgnoreCase("true")) {
            return true;
         }
      } else {
         if (_logger.isDebugEnabled()) {
            _logger.debug("isUpgradeRequired doesn't exist. Hence,"
                  + " create and mark it as false");
         }
         disableIsUpgrade();
      }
      return false;
   }


   /**
    * Writes the Upgrade content with value "false" through a PBMQsProvider; isISUpgradeRequired
    * calls this when it finds no flag.
    */
   public void disableIsUpgrade() {
      PBMQsProvider pbmQsProvider =
            new PBMQsProvider("Upgrade", true);
      pbmQsProvider.addContent("isUpgradeRequired", "Upgrade", "false");
      if (_logger.isDebugEnabled()) {
         _logger.debug("Successfully set isUpgradeRequired to false");
      }
   }
   /**
    * Marks the KV data as requiring an upgrade.
    */
   public void enableKvStoreUpgrade() {
      // Only marks the upgrade as required; the data is changed later by upgradeKVData.
      _kvDataUpgrader.setUpgradeRequired(true);
   }


   /**
    * Performs the KV data upgrade if required.
    */
   public void upgradeKVData() {
      // Every Exception is caught and logged without its stack trace, so callers never see an
      // upgrade failure; Errors still propagate.
      try {
         _logger.info("Upgrading KV data if required.");
         _kvDataUpgrader.upgrade();
         _logger.info("Upgraded KV data.");
      } catch (Exception e) {
         _logger.error("KV data upgrade failed.");
      }
   }

   public ProfileManager getProfileManager() {
      return _profileManager;
   }
   
   public FcdHelper getFcdHelper() {
      return _fcdHelper;
   }
   
   /**
    * Static, so it can run before any instance exists; it rewrites sps.properties with a single
    * property.
    */
   public static void setVlsiThreadPoolSizes() throws ConfigurationException {
      final String SPS_PROPERTY_FILE = "sps.properties";
      //Currently we need to update only 'corePoolSize.auto' property.
      final int size = 1;
      // The VLSI core pool size depends on the VC size.
      Map<String, String> newProperties = new HashMap<String, String>(size);
      SystemUtils.VcSizeType vcSizeType = SystemUtils.getVcSizeType();
      // Only LARGE gets a core pool size of 20; every other size type, including unknown ones,
      // falls to the default of 10.
      switch (vcSizeType) {
         // A large VC gets a bigger pool.
         case LARGE:
            newProperties.put("spbm.vlsi.threadpool.corePoolSize.auto", "20");
            break;
         default:
            newProperties.put("spbm.vlsi.threadpool.corePoolSize.auto", "10");
            break;
      }
      _logger.info("Updating {} file with {} properties for vc size type {}",
            SPS_PROPERTY_FILE, newProperties, vcSizeType);
      // Any ConfigurationException from updating the file propagates to the caller, and no retry
      // is made.
      PropertiesWrapper.updatePropertiesFile(SPS_PROPERTY_FILE, newProperties);
   }
}

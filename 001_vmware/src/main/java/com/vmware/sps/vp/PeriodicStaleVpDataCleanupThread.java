/*
 * Runs an hourly job that finds persisted provider mappings whose provider id no longer appears
 * among the providers SMS reports as having sync data, and unregisters each such provider through
 * the collector. Each run compares the set of providers with sync data against the vpId of every
 * persisted VpIdToCapabilityProfileIdsStorageIdsMap record. start schedules the job only when the
 * named feature is enabled, and stop shuts the scheduler down.
 */
package com.vmware.sps.vp;

import com.vmware.sps.pbm.StorageService;
import com.vmware.sps.persistence.PersistenceManager;
import com.vmware.sps.persistence.model.VpIdToCapabilityProfileIdsStorageIdsMap;
import com.vmware.vim.sms.policy.PolicyManager;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.util.Features;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodicStaleVpDataCleanupThread implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(PeriodicStaleVpDataCleanupThread.class);
    /**
     * A single thread means runs never overlap. With a fixed rate, a run that takes longer than
     * the period delays the next one instead of running in parallel.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private static final long INITIAL_DELAY_SEC = 60L; // Delay at start
    private static final long PERIOD_SEC = 3600L; // Frequency of cleanup after every 1 hour

    private PolicyManager policyManager;
    private PersistenceManager persistenceManager;
    private VasaDataCollector vasaDataCollector;

    PeriodicStaleVpDataCleanupThread(StorageService storageService, VasaDataCollector vasaDataCollector,
            PersistenceManager persistenceManager) {
        this.policyManager = storageService.getPolicyManager();
        this.vasaDataCollector = vasaDataCollector;
        this.persistenceManager = persistenceManager;
    }

    /**
     * When the feature is disabled nothing is scheduled. Each further call to start adds another
     * schedule on the same executor.
     */
    public void start() {
        if (!Features.isEnabled("RISE")) {
            return;
        }
        logger.info("Scheduling PeriodicStaleVpDataCleanupThread after initial delay of {} seconds and a fixed "
                + "period of {} seconds", INITIAL_DELAY_SEC, PERIOD_SEC);
        scheduler.scheduleAtFixedRate(
                TaskDecoratorUtil.wrapOpContext(this, TaskSubmitType.SCHEDULED, "PSVDCleanup"), INITIAL_DELAY_SEC,
                PERIOD_SEC, TimeUnit.SECONDS);
    }

    public void stop() {
        logger.info("Stopping PeriodicStaleVpDataCleanupThread.");
        // shutdown cancels future runs but lets a run already in progress finish. Once shut down,
        // the executor cannot be started again.
        scheduler.shutdown();
    }

    /**
     * The whole body is caught as Throwable because an exception escaping a fixed-rate task would
     * cancel every later execution.
     */
    @Override
    public void run() {
        try {
            long startTime = System.currentTimeMillis();
            logger.info("Starting PeriodicStaleVpDataCleanupThread ...");
            logger.debug("Querying all vasa providers having sync data");
            Set<String> actualRegisteredProviders = policyManager.queryAllProvidersHavingSyncData();
            logger.debug("Received all vasa providers having sync data : {} took {} ms",
                    actualRegisteredProviders, System.currentTimeMillis() - startTime);

            List<VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap>> vpIdToCapabilityProfileIdsStorageIdsMaps =
                    persistenceManager.getAllVpIdToCapabilityProfileIdsStorageIdsMap();
            logger.debug("Received all VpIdToCapabilityProfileIdsStorageIdsMap: {} ",
                    vpIdToCapabilityProfileIdsStorageIdsMaps);
            // Several records may carry the same vpId, so this set makes sure each stale provider
            // is unregistered at most once per run. A failed unregister is logged and the loop
            // moves on to the remaining records.
            Set<String> staleProviders = new HashSet<>();
            for (VersionedObject<VpIdToCapabilityProfileIdsStorageIdsMap> vpIdToCapabilityProfileIdsStorageIdsMap : vpIdToCapabilityProfileIdsStorageIdsMaps) {
                String vpId = vpIdToCapabilityProfileIdsStorageIdsMap.getValue().getVpId();
                if (!actualRegisteredProviders.contains(vpId)) {
                    if (staleProviders.add(vpId)) {
                        try {
                            logger.debug("Trying to cleanup stale data for provider {} as it should not have sync "
                                    + "data from SMS", vpId);
                            vasaDataCollector.unregister(vpId); // unregister if a stale provider is found
                        } catch (Exception e) {
                            logger.error("Failed to cleanup data for provider {}, will try again in next run of "
                                    + "PeriodicStaleVpDataCleanupThread.", vpId, e);
                        }
                    }
                }
            }
            // This success message is logged even when some unregister calls failed inside the
            // loop.
            logger.info("Successfully cleaned up stale VASA data, took {} ms.",
                    System.currentTimeMillis() - startTime);
        } catch (Throwable e) {
            logger.error("Error occured during cleaning up of vasa data, will retry in next run "
                    + "of PeriodicStaleVpDataCleanupThread", e);
        }
    }
}

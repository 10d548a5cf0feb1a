package com.vmware.pbm.qs.listener;

import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.Properties;
import com.vmware.vim.binding.dataservice.tagging.TagAssociationInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.impl.dataservice.QNameImpl;
import com.vmware.vim.storage.common.qs.QsProxyStrategy;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;
import com.vmware.vim.storage.common.util.ServiceProxyFactory;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the VC tag service for datastore tag changes.
 */
public class DatastoreTagChangePoller {

    private static final Logger logger = LoggerFactory.getLogger(DatastoreTagChangePoller.class);

    // All the listeners that want to be notified about datstore tag changes
    private List<DatastoreTagChangeListener> listeners;

    private ScheduledExecutorService scheduler;

    /**
     * Static, so every poller instance shares these values; 5 * 60 gives a first poll five minutes
     * after start.
     */
    private static long INTIAL_DELAY_SECS = 5 * 60; // seconds
    private static long POLL_FREQ_SECS;

    /**
     * Create poller.
     * @param listeners observers of datastore tag changes.
     */
    public DatastoreTagChangePoller(List<DatastoreTagChangeListener> listeners) {
        this.listeners = listeners;
        initialize();
    }

    /**
     * Initializes scheduled and other poll parameters.
     */
    protected void initialize() {
        // Static field written on each construction, so the last poller created sets the period
        // for all; defaults to 20 seconds when the property is absent.
        POLL_FREQ_SECS = Properties.getInstance()
                .getIntProperty("pbm.tagSevicePollingPeriod", 20);
        // A single thread means polls never overlap, so lastSeenGeneration is only touched by one
        // run at a time.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    public void start() {
        logger.info("Starting datastore tag change poll job"
                + " to run every {} secs with initial delay of {} secs",
            POLL_FREQ_SECS, INTIAL_DELAY_SECS);
        DatastoreTagChangePollTask task = new DatastoreTagChangePollTask();
        // Fixed rate: if a run takes longer than the period, the next run starts late rather than
        // concurrently.
        scheduler.scheduleAtFixedRate(
            TaskDecoratorUtil.wrapOpContext(task, TaskSubmitType.POLLER, "DTCPoller"),
            INTIAL_DELAY_SECS,
            POLL_FREQ_SECS,
            TimeUnit.SECONDS);
    }

    public void stop() {
        logger.info("Stopping datastore tag change poll job");
        // Stops future runs but lets a run already in progress finish.
        scheduler.shutdown();
    }

    TagManager getTagManager() {
        return ServiceProxyFactory
            .getServiceObject(TagManager.class, "TagManager", QsProxyStrategy.getInstance());
    }

    /**
     * Task that is scheduled to poll the VC tag service
     * to check if there are any datastore tag changes.
     * If tag changes are detected, then all the registered
     * listeners are notified.
     */
    class DatastoreTagChangePollTask implements Runnable {

        /**
         * Sequence number of the last tag change that was detected in a pervious poll
         * i.e. the starting point for the next poll.
         */
        private long lastSeenGeneration = 0;

        /**
         * Poll the VC tag service for datastore tag changes.
         * If there are any detected tag changes
         * then it notifies all the listeners.
         */
        @Override
        public void run() {
            // Starts from the last seen value so that, with no newer associations, the generation
            // never moves backwards.
            long maxGeneration = lastSeenGeneration;
            try {
                TagManager tagManager = getTagManager();
                long start = System.currentTimeMillis();
                TagAssociationInfo[] associations = tagManager.getModifiedTagAssociations(
                    new QNameImpl("urn:vim25", "Datastore"),
                    lastSeenGeneration);
                logger.trace("Getting modified tag associations from TagService"
                    + " took {} millisecs", System.currentTimeMillis() - start);
                // Returning here leaves lastSeenGeneration unchanged, so the next poll asks from
                // the same point.
                if ((associations == null) || (associations.length == 0)) {
                    logger.trace("No tag association changes to process");
                    return;
                }
                // A set, so a datastore with several changed associations is notified once per
                // poll.
                Set<String> datastoreIds = new HashSet<>(associations.length);
                for (TagAssociationInfo assoc : associations) {
                    long gen = assoc.getGenerationNumber();
                    // Tracks the highest generation seen, e.g. entries 7, 12, 9 leave
                    // maxGeneration at 12.
                    maxGeneration = (gen > maxGeneration) ? gen : maxGeneration;
                    URI datastoreUri = assoc.getObjectId();
                    if (datastoreUri != null) {
                        String datastoreId = PBMUtils.uriToMoid(datastoreUri.toString());
                        if (datastoreId != null) {
                            datastoreIds.add(datastoreId);
                        }
                    }
                }

                if (!datastoreIds.isEmpty()) {
                    logger.info("Notifying tag changes between generations {} and {} in "
                            + "datastores: {}",
                        lastSeenGeneration, maxGeneration, datastoreIds);
                }
                // Each listener error is caught on its own, so one failing listener does not stop
                // the others or the remaining datastores.
                for (String datastoreId : datastoreIds) {
                    for (DatastoreTagChangeListener listener : listeners) {
                        try {
                            listener.datastoreTagChangeAction(datastoreId);
                        } catch (Exception e) {
                            logger.warn("Datastore tag change notification error", e);
                        }
                        // ignore listener errors
                    }
                }
                // Advanced only after all notifications; if the query or loop throws, the same
                // range is asked for again on the next run.
                lastSeenGeneration = maxGeneration;
            } catch (Throwable e) {
                // swallow all exceptions to prevent polling task to stop
                logger.error("Ignoring error: ", e);
            }
        }
    }
}

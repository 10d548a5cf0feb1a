/*
 * Buffers update and delete changes in a bounded queue and pushes them to the SPBM query-service
 * provider from a single scheduled thread. Each run first does a full sync while the full-sync
 * flag is set: it clears the queue, resets the provider content and has every KV provider publish
 * all its objects. It then drains queued changes in order, removing each one only after it has
 * been published. A failure reschedules the run with exponential backoff, and a clean pass
 * reschedules it after one second, so schedule() must be called once to start the loop.
 */
package com.vmware.pbm.qs;

import com.vmware.pbm.util.Properties;
import com.vmware.vim.storage.common.kv.KvProvider;
import com.vmware.vim.storage.common.kv.VersionedObject;
import com.vmware.vim.storage.common.qs.QsPublisher;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Syncs (full sync and incremental sync)
 * pbm kv provider documents to the
 * pbm qs provider which runs in
 * inventory service
 */
public class PbmQsPublisher implements Runnable, QsPublisher {

  private static Log logger = LogFactory.getLog(PbmQsPublisher.class);

  private static final int DEFAULT_MAX_DELAY_BETWEEN_RETRY_IN_SECS = 32;

  /**
   * Read once when the class loads; a non-numeric property value makes class initialization fail.
   */
  private static final int MAX_DELAY_BETWEEN_RETRY_IN_SECS = Integer.parseInt(Properties
                                                                              .getInstance()
                                                                              .getProperty("pbm.pbmQsPublisherMaxDelayBetweenRetryInSecs",
                                                                                           String.valueOf(DEFAULT_MAX_DELAY_BETWEEN_RETRY_IN_SECS)));

  private static final int DEFAULT_PUBLISHER_QUEUE_CAPACITY = 1000;

  private static final int PUBLISHER_QUEUE_CAPACITY = Integer
                                                                                      .parseInt(Properties.getInstance()
                                                                                                          .getProperty("pbm.publisherQueueCapacity",
                                                                                                                       String.valueOf(DEFAULT_PUBLISHER_QUEUE_CAPACITY)));

  /**
   * When this queue is full, publish() discards its contents and falls back to a full sync instead
   * of blocking the caller.
   */
  private ArrayBlockingQueue<ObjectChange> publisherQueue = new ArrayBlockingQueue<ObjectChange>(
                                                                                                 PUBLISHER_QUEUE_CAPACITY);

  private static final String PBM_QS_PROVIDER_ID = QsUtils.buildQueryServiceId("SPBM", null);

  private ScheduledExecutorService qsPublishScheduler = Executors
                                                                 .newSingleThreadScheduledExecutor();

  private volatile PBMQsProvider qsProvider;

  private List<KvProvider> kvProviders;

  /**
   * Starts true so the first run always rebuilds the provider content from the KV providers.
   */
  private volatile boolean isFullSync = true;

  private int retryCount = 0;

  /**
   * kvProviders is not set here and must still be supplied through setKvProviders before run().
   */
  @Deprecated
  PbmQsPublisher(ArrayBlockingQueue<ObjectChange> publisherQueue,
                 PBMQsProvider qsProvider, boolean isFullSync, ScheduledExecutorService qsPublishScheduler) {
    this.publisherQueue = publisherQueue;

    this.qsProvider = qsProvider;
    this.isFullSync = isFullSync;
    this.qsPublishScheduler = qsPublishScheduler;
  }

  public PbmQsPublisher() {
  }

  public void update(VersionedObject<? extends Serializable> object) {
    ObjectChange objectChange = new ObjectChange(object, false);
    publish(objectChange);
  }

  public void delete(VersionedObject<? extends Serializable> object) {
    ObjectChange objectChange = new ObjectChange(object, true);
    publish(objectChange);
  }

  private void publish(ObjectChange objectChange) {
    logDebug("Publishing ObjectChange = %s to publisher queue", objectChange);
    // offer fails only when the queue is full. Clearing loses no data because the full sync
    // republishes everything. The loop retries the offer, and repeats if other producers refill
    // the queue first.
    while (!publisherQueue.offer(objectChange)) {
      // If the queue is full flush all the contents and set full sync
      // to true
      logDebug("PublisherQueue is full. Setting full sync to true");
      isFullSync = true;
      publisherQueue.clear();
    }
  }

  @Required
  public void setKvProviders(List<KvProvider> kvProviders) {
    this.kvProviders = kvProviders;
  }

  public void schedule() {
    long delay = computeDelay();
    logTrace("Scheduling PbmQsPublisher with retryCount = %s, after %s seconds",
             retryCount, delay);
    qsPublishScheduler.schedule(this, delay, TimeUnit.SECONDS);
  }

  public void stop() {
    logDebug("Stopping PbmQsPublisher");
    qsPublishScheduler.shutdown();
  }

  @Override
  public void run() {
    logTrace("Running PbmQsPublisher with retryCount = %s", retryCount);
    // A loop rather than an if because an overflow in publish() during the sync sets the flag
    // again, which forces another full pass.
    while (isFullSync) {
      logDebug("Performing full sync of documents from KV providers to IS provider");
      // Changes queued before this point are already covered by the full sync that follows.
      publisherQueue.clear();
      isFullSync = false;
      try {
        logDebug("Resetting PBM IS provider content to perform a full sync");
        getQsProvider().resetProviderContent();
        for (KvProvider kvProvider : kvProviders) {
          logDebug("Publishing all objects from %s", kvProvider);
          kvProvider.publishAllToQS(getQsProvider());
        }
      } catch (Exception e) {
        logger.error(
                     "Error occured while performing full sync of documents from KV providers to IS provider, scheduling a retry...",
                     e);
        // Restores the flag so the rescheduled run retries the full sync instead of draining the
        // queue.
        isFullSync = true;
        retryCount++;
        schedule();
        return;
      }
      logDebug("Successfully performed full sync of documents from KV providers to IS provider");
    }
    while (!publisherQueue.isEmpty()) {
      // An overflow occurred while draining, so this run stops and the next run, one second later,
      // performs the full sync.
      if (isFullSync) {
        retryCount = 0;
        schedule();
        return;
      }
      // peek rather than poll, so a change that fails to publish stays at the head and is retried
      // first.
      ObjectChange objectChange = publisherQueue.peek();
      if (objectChange == null) {
        continue;
      }
      VersionedObject<? extends Serializable> object = objectChange.getObject();
      KvProvider kvProvider = object.getProvider();
      try {
        logDebug("Publishing object change %s", objectChange);
        if (objectChange.isDelete()) {
          kvProvider.deleteInQS(object, getQsProvider());
        } else {
          kvProvider.updateInQS(object, getQsProvider());
        }
        // Removed only after a successful publish, so queue order is kept across retries.
        publisherQueue.poll();
      } catch (Exception e) {
        logger.error(String.format("Error occured while publishing object change %s, scheduling a retry...",
                                   objectChange), e);
        retryCount++;
        schedule();
        return;
      }
    }
    retryCount = 0;
    schedule();
  }

  /**
   * Double-checked lazy lookup that relies on the volatile field. It reuses a registered provider
   * with this id, or creates a new one when the lookup returns null or an empty map.
   */
  private PBMQsProvider getQsProvider() {
    if (qsProvider == null) {
      synchronized (this) {
        if (qsProvider == null) {
          Map<String, PBMQsProvider> providerMap = PBMQsProvider
                                                                .retrieveProviderInfo(PBM_QS_PROVIDER_ID);
          if (providerMap == null || providerMap.size() == 0) {
            qsProvider = new PBMQsProvider(PBM_QS_PROVIDER_ID, true);
          } else {
            qsProvider = providerMap.get(PBM_QS_PROVIDER_ID);
          }
        }
      }
    }
    return qsProvider;
  }

  private long computeDelay() {
    // With retryCount 3 the delay is 8 seconds; with retryCount 6 it would be 64, capped to 32
    // under the default setting.
    long delay = Math.round(Math.pow(2, retryCount));
    return Math.min(delay, MAX_DELAY_BETWEEN_RETRY_IN_SECS);
  }

  private void logDebug(String format, Object... args) {
    if (logger.isDebugEnabled()) {
      logger.debug(String.format(format, args));
    }
  }

  private void logTrace(String format, Object... args) {
    if (logger.isTraceEnabled()) {
      logger.trace(String.format(format, args));
    }
  }
}

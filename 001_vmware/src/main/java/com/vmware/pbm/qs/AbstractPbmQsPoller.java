/*
 * Polls the query service on a single scheduler thread and delivers each feed entry to a list of
 * notifiers. start schedules run at a fixed rate after an initial delay. Each run asks the
 * subclass for feed entries and brackets them with onBeginFeed and onEndFeed calls to every
 * notifier. Between these it passes each entry to all notifiers in list order after the subclass
 * checks its object id. A generation number is kept for subclasses through commitGeneration and
 * getGeneration, and is reset to 0 when a feed fetch fails with a query service validation error
 * as its cause.
 */
package com.vmware.pbm.qs;

import com.vmware.pbm.qs.exception.FeedAcquisitionException;
import com.vmware.pbm.qs.notify.AtomFeedEntryNotifier;
import com.vmware.pbm.util.Properties;
import com.vmware.vim.query.client.exception.ValidationException;
import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.storage.common.fault.QsQueryException;
import com.vmware.vim.storage.common.task.TaskDecoratorUtil;
import com.vmware.vim.storage.common.task.opctx.TaskSubmitType;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class of query service pollers. This class schedules a regular poll for
 * all updated objects in pbm object space and raises callbacks for all the registered
 * listeners.
 */
public abstract class AbstractPbmQsPoller implements Runnable {
   private static Log _logger = LogFactory.getLog(AbstractPbmQsPoller.class);

   /**
    * A single-thread scheduler, so polls never overlap. After stop shuts it down, calling start
    * again is rejected by the executor.
    */
   private ScheduledExecutorService _scheduler = Executors.newScheduledThreadPool(1);
   private long _pollingPeriod = 0;
   private long _initialDelay = 0;
   /**
    * Starts at 0. Subclasses set it with commitGeneration, and update resets it to 0 when a fetch
    * fails with a validation error as its cause.
    */
   private long _generation = 0;
   private PBMQsClient _qsClient;

   protected final static long DEFAULT_INITIAL_DELAY = 30; // In seconds

   /**
    * Default polling period in seconds, read from the property
    * 'pbm.defaultPollingPeriod' and 20 if that is not set.
    */
   protected final static long DEFAULT_POLLING_PERIOD = Properties.getInstance()
      .getIntProperty("pbm.defaultPollingPeriod", 20);
   private List<AtomFeedEntryNotifier> _notifierList;
   
   public AbstractPbmQsPoller(List<AtomFeedEntryNotifier> objectChangeNotifiers) {
      // Both timings come from the class defaults and nothing in this class changes them. The
      // first poll runs 30 seconds after start and then every DEFAULT_POLLING_PERIOD seconds.
      _pollingPeriod = DEFAULT_POLLING_PERIOD;
      _initialDelay = DEFAULT_INITIAL_DELAY;
      _qsClient = new PBMQsClient();
      _notifierList = objectChangeNotifiers;
   }

   /**
    * Updates the generation number.
    */
   protected void commitGeneration(long gen) {
      _generation = gen;
   }

   protected long getGeneration() {
      return _generation;
   }
   
   protected PBMQsClient getQsClient() {
      return _qsClient;
   }

   /**
    * Start polling.
    */
   public void start() {
      String opName;
      // The simple class name picks the operation name for the task context: exactly PbmQsPoller
      // gets PQPoller, and every other subclass gets PQTAPoller.
      if ("PbmQsPoller".equals(getClass().getSimpleName())) {
         opName = "PQPoller";
      } else {
         opName = "PQTAPoller";
      }
      // Each run is wrapped in a POLLER operation context. With fixed-rate timing, a slow run
      // delays the next one rather than running beside it.
      _scheduler.scheduleAtFixedRate(TaskDecoratorUtil.wrapOpContext(this,
            TaskSubmitType.POLLER, opName), _initialDelay, _pollingPeriod, TimeUnit.SECONDS);
   }

   /**
    * Stop polling.
    */
   public void stop() {
      // shutdown stops future runs but lets a run already in progress finish.
      _scheduler.shutdown();
   }

   @Override
   public void run() {
      // Catching here keeps polling alive: the scheduler does not run a periodic task again after
      // it throws, so one failed poll would otherwise end polling for good.
      try {
         update();
      } catch (Exception ex) {
         _logger.error("Poll AtomFeed task error.", ex);
      }
   }
      
   protected abstract void verifyAtomFeedEntryObjectId(String objectId) throws QsQueryException;

   private void notifyListeners(Iterator<? extends AtomFeedEntry> atomFeedEntryIterator) {
      // A null iterator means there is nothing to deliver, and the notifiers then get neither
      // begin nor end calls.
      if (atomFeedEntryIterator == null) {
         return;
      }
      if (_logger.isTraceEnabled()) {
         _logger.trace("Started notifying listeners with " + getAtomFeedType() + " Entries");
      }
      for (AtomFeedEntryNotifier notifier : getAtomFeedNotifiers()) {
         notifier.onBeginFeed();
      }
      while (atomFeedEntryIterator.hasNext()) {
         // A QsQueryException from verifying or delivering one entry is logged and the loop moves
         // to the next entry. Any other exception ends the loop, skips onEndFeed and reaches the
         // handler in run.
         try {
            AtomFeedEntry entry = atomFeedEntryIterator.next();
            verifyAtomFeedEntryObjectId(entry.getObjectId().toString());
            for(AtomFeedEntryNotifier notifier : getAtomFeedNotifiers()) {
               notifier.update(entry);
            }
         } catch(QsQueryException ex) {
            _logger.error("Feed format error: ", ex);
         }
      }
      for (AtomFeedEntryNotifier notifier : getAtomFeedNotifiers()) {
         notifier.onEndFeed();
      }
      if (_logger.isTraceEnabled()) {
         _logger.trace("Finished notifying listeners with " + getAtomFeedType() + " Entries");
      }
   }

   protected List<AtomFeedEntryNotifier> getAtomFeedNotifiers() {
      return _notifierList;
   }

   protected abstract String getAtomFeedType();

   protected abstract Iterator<? extends AtomFeedEntry> getFeedEntries()
         throws FeedAcquisitionException;

   /**
    * Fetch all changes since the last commit.
    */
   private void update() throws QsQueryException {
      if (_logger.isTraceEnabled()) {
         _logger.trace("Polling for " + getAtomFeedType() + " updates");
      }
      try {
         // A FeedAcquisitionException from the fetch is caught below. Causes other than a
         // validation error leave the generation unchanged for the next poll.
         Iterator<? extends AtomFeedEntry> it = getFeedEntries();
         notifyListeners(it);
      } catch (FeedAcquisitionException e) {
         // A validation failure means the generation is too old; restart from generation 0
         if ((Object) e.getCause() instanceof ValidationException) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("Generation number is too old for polling change. "
                     + "Need to retry with generation number 0");
            }
            commitGeneration(0);
         }
      }
   }
}

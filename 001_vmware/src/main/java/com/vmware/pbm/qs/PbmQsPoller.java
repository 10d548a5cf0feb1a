/*
 * Periodically pulls a change feed for virtual machine and datastore objects from a query service
 * client and hands each valid entry to a list of notifiers. After start, a single-thread scheduler
 * runs this object at a fixed rate, and each run calls update. Update fetches the feed from the
 * stored generation and commits the feed's new generation, so the next poll asks only for later
 * changes. It also brackets entry delivery with onBeginFeed and onEndFeed on every notifier.
 */
package com.vmware.pbm.qs;

import com.vmware.pbm.qs.exception.FeedAcquisitionException;
import com.vmware.pbm.qs.notify.AtomFeedEntryNotifier;
import com.vmware.pbm.qs.notify.PbmObjectChangeNotifier;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.Properties;
import com.vmware.vim.query.client.PropertyFilterSpec;
import com.vmware.vim.query.client.exception.ValidationException;
import com.vmware.vim.query.core.provider.pull.PullAtomFeed;
import com.vmware.vim.query.core.provider.pull.PullAtomFeedEntry;
import com.vmware.vim.storage.common.fault.QsQueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PbmQsPoller extends AbstractPbmQsPoller {
   /**
    * One thread means polls never overlap: a run that outlasts the period delays the next run
    * instead of running beside it.
    */
   private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
   private long                     _pollingPeriod = 0;
   private long                     _initialDelay = 0;
   private String                   _serverUuid;
   private PBMQsClient               _qsClient;
   private PropertyFilterSpec       _pSpec;

   private static Log _logger = LogFactory.getLog(PbmQsPoller.class);

   private static final long    DEFAULT_INITIAL_DELAY = 30;
   /**
    * Read once at class load and passed to the scheduler as seconds; 20 is the fallback given to
    * the property lookup.
    */
   private static final long    DEFAULT_POLLING_PERIOD = Properties.getInstance().getIntProperty("pbm.defaultPollingPeriod", 20);
   private static final String  VIM_NAMESPACE_URI = "urn:vim25";

   private List<AtomFeedEntryNotifier> _notifierList = new ArrayList<AtomFeedEntryNotifier>();

   public PbmQsPoller(List<AtomFeedEntryNotifier> objectChangeNotifiers) {
      super(objectChangeNotifiers);
      _pollingPeriod = DEFAULT_POLLING_PERIOD;
      _initialDelay = DEFAULT_INITIAL_DELAY;
      _serverUuid = PBMUtils.getVcServerGuid();
      _qsClient = new PBMQsClient();
      // Keeps the caller's list itself, replacing the empty list from its declaration, so
      // initNotifiers adds to the caller's list.
      _notifierList = objectChangeNotifiers;

      _pSpec = constructPropertyFilterSpec();
   }

   /**
    * Checks that the qsId is a "urn:vmomi" URI made of five colon-separated
    * parts.
    *
    * @param qsId
    * @throws QsQueryException if the qsId has another format
    */
   @Override
   protected void verifyAtomFeedEntryObjectId(String qsId) throws QsQueryException {
      if (_logger.isDebugEnabled()) {
         _logger.debug("qsid is: " + qsId);
      }
      // For example, "urn:vmomi:a:b:c" yields five parts and passes, while "urn:vmomi:a:b:" yields
      // four because split drops trailing empty strings, so it fails.
      String[] info = qsId.split(":");
      if (info.length == 5 && info[0].equals("urn") && info[1].equals("vmomi")) {
         return;
      } else {
         _logger.error("Invalid uri: " + qsId);
         throw new QsQueryException("Invalid uri: " + qsId);
      }
   }

   @Override
   protected String getAtomFeedType() {
      return PullAtomFeed.class.getSimpleName();
   }

   @Override
   protected Iterator<PullAtomFeedEntry> getFeedEntries() throws FeedAcquisitionException {
      PullAtomFeed feed = _qsClient.getPullAtomFeed(getGeneration(), _pSpec, _serverUuid);
      // The generation is committed before any entry is read, and no notifier is called on this
      // path.
      commitGeneration(feed.getGeneration());
      return feed.getFeedEntries();
   }

   public void initNotifiers(PbmObjectChangeNotifier objectChangeNotifier) {
      _notifierList.add(objectChangeNotifier);
   }

   public void start() {
      // The first poll runs after 30 seconds, then one starts every _pollingPeriod seconds.
      scheduler.scheduleAtFixedRate(this, _initialDelay, _pollingPeriod, TimeUnit.SECONDS);
   }

   public void stop() {
      // Shutdown cancels further periodic runs, but a poll already in progress finishes.
      scheduler.shutdown();
   }

   private PropertyFilterSpec constructPropertyFilterSpec()
   {
      Map<QName, List<QName>> propertyMap = new HashMap<QName, List<QName>>();
      propertyMap.put(new QName(VIM_NAMESPACE_URI, "VirtualMachine"), null);
      propertyMap.put(new QName(VIM_NAMESPACE_URI, "Datastore"), null);
      PropertyFilterSpec spec = new PropertyFilterSpec(propertyMap);
      return spec;
   }

   public void update() throws QsQueryException {
      PullAtomFeed feed;
      try
      {
         feed = _qsClient.getPullAtomFeed(getGeneration(), _pSpec, _serverUuid);
      }
      catch (FeedAcquisitionException e)
      {
         // A ValidationException cause is taken to mean the stored generation is too old.
         // Committing 0 makes the next scheduled run read from generation 0, and this run notifies
         // nobody.
         if (e.getCause() instanceof ValidationException)
         {
            if (_logger.isDebugEnabled())
            {
               _logger.debug("Generation number is too old for polling change with VC provider: " + _serverUuid + ", need to retry with generation number 0");
            }
            commitGeneration(0);
            return;
         }
         else
         {
           throw new QsQueryException("Disposing VC provider change error: ", e);
         }
      }

      for (AtomFeedEntryNotifier notifier : _notifierList) {
         notifier.onBeginFeed();
      }

      // Committed before delivery, so if a notifier throws something other than QsQueryException,
      // the remaining entries of this feed are not requested again.
      commitGeneration(feed.getGeneration());
      Iterator<PullAtomFeedEntry> it = feed.getFeedEntries();

      if (_logger.isDebugEnabled()) {
         _logger.debug("Try to get info change notification for VC provider: " + _serverUuid);
      }

      while (it.hasNext()) {
         // A QsQueryException from the check or from a notifier skips only that entry. Other
         // exceptions leave the loop, skip onEndFeed and reach run.
         try {
            PullAtomFeedEntry entry = it.next();
            verifyAtomFeedEntryObjectId(entry.getObjectId().toString());
            for (AtomFeedEntryNotifier notifier : _notifierList) {
               notifier.update(entry);
            }
         } catch (QsQueryException ex) {
            _logger.error("Feed format error: ", ex);
         }
      }

      for (AtomFeedEntryNotifier notifier : _notifierList) {
         notifier.onEndFeed();
      }
   }

   @Override
   public void run() {
      try {
         update();
      } catch (Exception ex) {
         _logger.error("Poll AtomFeed task error.", ex);
      }
   }
}

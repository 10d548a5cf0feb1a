/*
 * Collects the datastores whose tag associations changed during one feed and passes them to the
 * listeners when the feed ends. onBeginFeed creates a fresh map. update adds one entry per
 * distinct datastore key parsed from a content entry's object id. onEndFeed clears the field and
 * calls each listener once per collected value. The calls must come in that order: update drops
 * entries while no map exists, and onEndFeed reads the map that onBeginFeed set.
 */
package com.vmware.pbm.qs.notify;

import com.vmware.pbm.qs.listener.DatastoreTagChangeListener;
import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.query.core.provider.content.ContentAtomFeedEntry;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link AtomFeedEntryNotifier} that collects the datastores whose tags changed
 * during a feed and notifies the listeners once per datastore when the feed ends.
 */

public class DatastoreTagChangeNotifier implements AtomFeedEntryNotifier {

   private static Log _logger = LogFactory.getLog(DatastoreTagChangeNotifier.class);

   private List<DatastoreTagChangeListener> _listeners;

   /**
    * Keyed by the datastore reference parsed from the id. The value is the colon-joined id that
    * listeners receive. The field is null outside a feed.
    */
   private HashMap<String, String> _updatedDatastoresMap;

   private static final String DATASTORE = "Datastore";

   /**
    * @param listeners see {@link #_listeners}
    */
   public DatastoreTagChangeNotifier(List<DatastoreTagChangeListener> listeners) {
      this._listeners = listeners;
   }

   @Override
   public void update(AtomFeedEntry entry) {
      if (null != entry && entry instanceof ContentAtomFeedEntry) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("In DatastoreTagChangeNotifier");
         }
         String[] objectInfo = entry.getObjectId().toString().split(ID_SEPARATOR);

         if (this._updatedDatastoresMap == null) {
            _logger.error(
               "_updatedDatastoresMap value null. Was the begin feed call not made for this notifier?");
            return;
         }

         // For a fourth colon segment p.q.Datastore.ds-7.r_urnz, the dot split gives type
         // Datastore at index 2 and key ds-7 at index 3.
         String[] objectTypeContent = objectInfo[3].split(CONTENT_ID_SEPARATOR);
         String entityType = objectTypeContent[2];
         String datastoreMoref = objectTypeContent[3];

         // Only keys that are already stored are skipped, so each datastore is reported once per
         // feed.
         if (this._updatedDatastoresMap.containsKey(datastoreMoref) == true) {
            if (_logger.isDebugEnabled()) {
               _logger.debug(
                     "Already received a feed for datastore: " + entry.getObjectId().toString());
            }
            return;
         }

         if (DATASTORE.equals(entityType)) {
            // Continuing the example, the text before _urn is p.q.Datastore.ds-7.r, which becomes
            // p:q:Datastore:ds-7:r.
            String[] assocObjects = objectInfo[3].split("_urn");
            String datastoreQsId = assocObjects[0].replaceAll(CONTENT_ID_SEPARATOR, ":");

            if (_logger.isDebugEnabled()) {
               _logger.debug("Datastore TAG change detected "
                  + " for dataStore : " + datastoreMoref
                  + " entry details : "
                  + datastoreQsId);
            }
            this._updatedDatastoresMap.put(datastoreMoref, datastoreQsId);
         }
      }
   }

    @Override
    public void onBeginFeed() {
      this._updatedDatastoresMap = new HashMap<>();
    }

    @Override
    public void onEndFeed() {
      HashMap<String, String> resultMap = this._updatedDatastoresMap;
      // The field is cleared before the listeners run, so an update that arrives later is logged
      // and ignored until the next onBeginFeed.
      this._updatedDatastoresMap = null;
      for (String datastore : resultMap.values()) {
         for (DatastoreTagChangeListener listener : _listeners) {
            listener.datastoreTagChangeAction(datastore);
         }
      }
    }
}

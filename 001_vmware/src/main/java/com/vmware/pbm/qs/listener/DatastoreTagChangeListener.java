package com.vmware.pbm.qs.listener;

/**
 * Any component interested in receiving datastore
 * tag change events must implement this interface.
 */
public interface DatastoreTagChangeListener {
    /**
     * Listener action called for each datastore for which the tag has changed.
     *
     * @param datastoreMoid ID of datastore for which tag has changed.
     */
    void datastoreTagChangeAction(String datastoreMoid);
}

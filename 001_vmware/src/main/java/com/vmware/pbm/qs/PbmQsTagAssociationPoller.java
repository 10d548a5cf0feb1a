package com.vmware.pbm.qs;

import com.vmware.cis.notif.client.impl.ValueSelectorImpl;
import com.vmware.pbm.qs.exception.FeedAcquisitionException;
import com.vmware.pbm.qs.notify.AtomFeedEntryNotifier;
import com.vmware.vim.query.client.ValueFilterSpec;
import com.vmware.vim.query.core.provider.content.ContentAtomFeed;
import com.vmware.vim.query.core.provider.content.ContentAtomFeedEntry;
import com.vmware.vim.storage.common.fault.QsQueryException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AtomPoller that polls tag association feed updates for datastores from the
 * QueryService and passes them on to the registered notifiers
 *
 */
public class PbmQsTagAssociationPoller extends AbstractPbmQsPoller {

	// Logging
	private static Log _logger = LogFactory.getLog(PbmQsTagAssociationPoller.class);

	// Provider UUID
	private static final String PROVIDER_UUID = "default-scope";

	private static final QName TAG_ASSOCATION_TYPE = new QName("urn:inventoryservice", "TagAssociation");
	private static final QName OBJ_TYPE_PROP = new QName("urn:inventoryservice", "objectType");

	// ValueFilterSpec
	protected ValueFilterSpec _vSpec;

	public PbmQsTagAssociationPoller(List<AtomFeedEntryNotifier> objectChangeNotifiers) {
		super(objectChangeNotifiers);

		// Generate the value filter spec that will be used to get the feed
		// entries from
		// the query service
		_vSpec = constructValueFilterSpec();
	}

	/**
	 * Helper method to verify if the given atom feed entry object id is valid
	 *
	 *
	 * @param qsId
	 *            Object id specified in the atom feed entry
	 * @throws QsQueryException
	 *             if the object id is not a valid tag association id
	 */
	@Override
	protected void verifyAtomFeedEntryObjectId(String qsId) throws QsQueryException {
		if (_logger.isDebugEnabled()) {
			_logger.debug("qsid is: " + qsId);
		}
		// A valid id splits on ':' into exactly five parts: the first is "urn" and the third is
		// "TagAssociation". The fourth part must split on '.' into at least four pieces starting
		// with "urn" and "vmomi", and must also contain "_urn". Anything else is rejected with
		// QsQueryException.
		String[] objectInfo = qsId.split(":");

		if (objectInfo.length != 5 || !(objectInfo[0].equals("urn")) || !(objectInfo[2].equals("TagAssociation"))) {
			_logger.error("Invalid uri: " + qsId);
			throw new QsQueryException("Invalid uri: " + qsId);
		} else {
			// verify mo id
			String[] info = objectInfo[3].split("\\.");
			if (info.length < 4 || !(info[0].equals("urn") && info[1].equals("vmomi"))) {
				_logger.error("Invalid uri: " + qsId);
				throw new QsQueryException("Invalid uri: " + qsId);
			} else {
				if (!objectInfo[3].contains("_urn")) {
					String errorString = "Invalid uri : " + qsId + " Not in tag association format.";
					_logger.error(errorString);
					throw new QsQueryException(errorString);
				}
			}
		}

	}

	/**
	 * Generates a value filter spec that has value selectors which will be used
	 * to get the tag association feeds from the query service
	 *
	 * @return specification for value filter
	 */
	private ValueFilterSpec constructValueFilterSpec() {

		// Selects only TagAssociation entries whose objectType property is "Datastore", so tag
		// associations on other object types are never delivered.
		ValueSelectorImpl vSelector = new ValueSelectorImpl(TAG_ASSOCATION_TYPE, null, OBJ_TYPE_PROP,
				new String[] { "Datastore" });
		ValueFilterSpec vSpec = new ValueFilterSpec(new LinkedList<>(Collections.singleton(vSelector)));
		return vSpec;

	}

	/**
	 * Get the Content Atom Feed from QS
	 *
	 * @return An iterator over the feed entries returned by the Query Service.
	 *         Return null if there is no feed to retrieve.
	 */
	@Override
	protected Iterator<ContentAtomFeedEntry> getFeedEntries() throws FeedAcquisitionException {

		Iterator<ContentAtomFeedEntry> it;
		// The feed is requested from the generation committed last, and is filtered by the value
		// spec built in the constructor.
		ContentAtomFeed cfeed = getQsClient().getContentAtomFeed(getGeneration(), _vSpec, PROVIDER_UUID);

		if (cfeed == null) {
			if (_logger.isTraceEnabled()) {
				_logger.trace("Null feed received");
			}
			// A null return means no feed is available. An empty feed still returns an iterator,
			// just one with no entries.
			return null;
		} else {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Non-null feed received");
			}
		}
		it = cfeed.getFeedEntries();
		// The generation is committed as soon as a feed arrives, even an empty one, so the next
		// poll asks only for later changes. Entries in this feed are not fetched again if
		// processing them fails later.
		commitGeneration(cfeed.getGeneration());

		if (it.hasNext() == true) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(
						"Received feed  with generation: " + cfeed.getGeneration() + " ProviderId : " + cfeed.getProviderId() + " Title : " + cfeed.getTitle());
			}
		} else {
			if (_logger.isTraceEnabled()) {
				_logger.trace("Empty feed with generation " + cfeed.getGeneration() + " received. Skipping it");
			}
		}

		return it;
	}

	@Override
	protected String getAtomFeedType() {
		return ContentAtomFeed.class.getSimpleName();
	}
}

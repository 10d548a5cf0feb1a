/*
 * Turns a query-service XML result stream into an array of StorageProfileData by streaming through
 * it with a StAX reader. At each start element named item, it reads the object id through
 * SpsQsProvider.parseQSId, then hands the reader to
 * StorageProfileHelperImpl.deserializeStorageProfile. The id is stored on each non-null result.
 * Any exception is logged and rethrown as QsQueryException.
 */
package com.vmware.sps.profile;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.qs.QsQueryResultCallback;
import com.vmware.sps.qs.SpsQsProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * parse query result.
 */
public class StorageProfileExtractor implements QsQueryResultCallback<StorageProfileData[]> {
	private static final Log _logger = LogFactory.getLog(StorageProfileExtractor.class);

	@Override
	public StorageProfileData[] resolveQueryResult(InputStream in) throws QsQueryException {
		List<StorageProfileData> result = new ArrayList<StorageProfileData>();
		try {
			XMLInputFactory inputFactory = new WstxInputFactory();
			// no DTDs or external entities in query results
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader xmlStreamReader = inputFactory.createXMLStreamReader(in);
			while (xmlStreamReader.hasNext()) {
				if (xmlStreamReader.isStartElement()) {
					String localName = xmlStreamReader.getLocalName();
					if (_logger.isDebugEnabled()) {
						_logger.debug("StorageProfile:LocalName: " + localName);
					}
					if (localName.equals("item")) {
						String moId = SpsQsProvider.parseQSId(xmlStreamReader);
						if (_logger.isDebugEnabled()) {
							_logger.debug("StorageProfile:QS-ID: " + moId);
						}
						StorageProfileData newInfo = StorageProfileHelperImpl.deserializeStorageProfile(xmlStreamReader);
						// When the deserializer returns null, that item is dropped, so the array
						// can be shorter than the count of item elements. Input with no item
						// elements yields an empty array.
						if (newInfo != null) {
							newInfo.setMoId(moId);
							result.add(newInfo);
						}
					}
				}
				// Advances from wherever the helper calls left the reader, so parsing resumes
				// after whatever part of the item they consumed.
				xmlStreamReader.next();
			}
			return result.toArray(new StorageProfileData[result.size()]);
		} catch (Exception ex) {
			_logger.error("Getting exception during resolving query result from QS: "
					+ ex);
			throw new QsQueryException("Getting exception during resolving query result from QS: ", ex);
		}
	}
}

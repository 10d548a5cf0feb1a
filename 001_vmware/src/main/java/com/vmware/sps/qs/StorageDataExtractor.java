/*
 * Generic counterpart of the capability extractor: it streams a query-service XML response and
 * collects the deserialized payload of each item element into a List of T, optionally stopping at
 * the first one. Parse or deserialization exceptions become QsQueryException.
 */
package com.vmware.sps.qs;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.sps.fault.QsQueryException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolver to resolve storage data information from query response.
 * T is the model class of a kind of storage data.
 *
 */
public class StorageDataExtractor<T> implements QsQueryResultCallback<List<T>> {

   private static final Log _logger = LogFactory.getLog(StorageDataExtractor.class);

   /**
    * When true, resolveQueryResult returns right after the first item and leaves the rest of the
    * stream unread.
    */
   private boolean _isOnlyOneValidItem;

   public StorageDataExtractor(boolean isOnlyOneValidItem) {
      this._isOnlyOneValidItem = isOnlyOneValidItem;
   }

   @Override
   public List<T> resolveQueryResult(InputStream in)
         throws QsQueryException {
      List<T> result = new ArrayList<T>();
      try {
         WstxInputFactory factory = new WstxInputFactory();
         // Do not resolve external entities from the response
         factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
         XMLStreamReader reader = factory.createXMLStreamReader(in);
         while (reader.hasNext()) {
            if (reader.isStartElement()) {
               String localName = reader.getLocalName();
               if (localName.equals("item")) {
                  // The parsed id is discarded; only the payload goes into the list.
                  SpsQsProvider.parseQSId(reader);
                  // There is no null check here, so a null payload is added as an element. With
                  // the only-one flag set, a null first item is what gets returned.
                  T newInfo = QsQueryTemplate.deserializeQueryResult(reader);
                  result.add(newInfo);
                  if (_isOnlyOneValidItem) {
                     return result;
                  }
               }
            }
            reader.next();
         }
      } catch (Exception ex) {
         _logger.error("Fail to resolve query result: " + ex);
         throw new QsQueryException("Getting exception during resolving query result from QS: ", ex);
      }
      return result;
   }

}

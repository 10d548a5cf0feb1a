/*
 * Parses a query-service XML response into an array of StorageCapabilityInfo, one for each item
 * element that deserializes to a StorageLabelCapability.Information. It streams through the
 * document with a Woodstox StAX reader and pairs each item's query-service id with the
 * deserialized capability. Any exception becomes a QsQueryException.
 */
package com.vmware.sps.qs;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.sps.datastore.StorageCapabilityInfo;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.vim.binding.sps.datastore.StorageLabelCapability;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolver to resolve storage capability information from query response.
 *
 */
public class StorageCapabilityExtractor implements
      QsQueryResultCallback<StorageCapabilityInfo[]> {

   private static final Log _logger = LogFactory.getLog(StorageCapabilityExtractor.class);

   @Override
   public StorageCapabilityInfo[] resolveQueryResult(InputStream in)
         throws QsQueryException {
      List<StorageCapabilityInfo> result = new ArrayList<StorageCapabilityInfo>();
      try {
         WstxInputFactory factory = new WstxInputFactory();
         // Do not resolve external entities from the response
         factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
         XMLStreamReader reader = factory.createXMLStreamReader(in);
         while (reader.hasNext()) {
            if (reader.isStartElement()) {
               String localName = reader.getLocalName();
               // Guarded so the string concatenation only happens when debug logging is on.
               if(_logger.isDebugEnabled()) {
                  _logger.debug("StorageCapability:LocalName: " + localName);
               }
               if (localName.equals("item")) {
                  String moId = SpsQsProvider.parseQSId(reader);
                  if(_logger.isDebugEnabled()) {
                     _logger.debug("StorageCapability:QS-ID: " + moId);
                  }
                  // The deserialized object is cast directly, so a payload of another type throws
                  // ClassCastException, which the catch below wraps like any parse error. Null
                  // results are skipped, so the array can be shorter than the number of items.
                  StorageLabelCapability.Information newInfo =
                        (StorageLabelCapability.Information) QsQueryTemplate.deserializeQueryResult(reader);
                  if (newInfo != null) {
                     result.add(new StorageCapabilityInfo(newInfo, moId));
                  }
               }
            }
            reader.next();
         }
      } catch (Exception ex) {
         _logger.error("Getting exception during resolving query result from QS:", ex);
         throw new QsQueryException("Getting exception during resolving query result from QS: ", ex);
      }
      // With no usable items this is a zero-length array, not null.
      return result.toArray(new StorageCapabilityInfo[result.size()]);
   }

}

/*
 * Turns a QS query response stream into an array of deserialized objects. resolveQueryResult walks
 * the XML with a Woodstox stream reader, and at each "item" start element reads the QS id and
 * hands the reader to QsQueryTemplate.deserializeQueryResult, keeping every non-null object in
 * document order. Any failure is rethrown as a QsQueryException.
 */
package com.vmware.sps.pbm.util;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.sps.fault.QsQueryException;
import com.vmware.sps.qs.QsQueryResultCallback;
import com.vmware.sps.qs.QsQueryTemplate;
import com.vmware.sps.qs.SpsQsProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SerializedObjectExtractor implements QsQueryResultCallback<Object[]> {
   private static final Log _logger = LogFactory.getLog(SerializedObjectExtractor.class);

   @Override
   public Object[] resolveQueryResult(final InputStream in) throws QsQueryException {
      final List<Object> result = new ArrayList<>();

      try {
         final WstxInputFactory factory = new WstxInputFactory();

         // Refuse DTDs and external entities in the query result
         factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
         factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

         final XMLStreamReader reader = factory.createXMLStreamReader(in);

         while (reader.hasNext()) {
            if (reader.isStartElement()) {
               final String localName = reader.getLocalName();

               if (_logger.isDebugEnabled()) {
                  _logger.debug("LocalName: " + localName);
               }

               if (localName.equals("item")) {
                  // The id is read only for the debug log; it is not stored with the object.
                  final String moId = SpsQsProvider.parseQSId(reader);

                  if (_logger.isDebugEnabled()) {
                     _logger.debug("QS-ID: " + moId);
                  }

                  final Object obj = QsQueryTemplate.deserializeQueryResult(reader);

                  // Items that deserialize to null are left out, so the array can be shorter than
                  // the number of items.
                  if (obj != null) {
                     // Append to result list.
                     result.add(obj);
                  }
               }
            }

            reader.next();
         }

         return result.toArray(new Object[result.size()]);
      } catch (final Exception ex) {
         // Every exception, from parsing or from deserialization, is logged and wrapped, so
         // callers only see QsQueryException and any partial results are dropped.
         _logger.error("Getting exception during resolving query result from QS: " + ex);

         throw new QsQueryException("Getting exception during resolving query result from QS: ", ex);
      }
   }
}

/*
 * Collects the text of every item element in a query-service reply into a String array, in
 * document order. Other elements are skipped, and an item without text directly inside adds
 * nothing. A reply with no items gives an empty array; any parse failure is logged and rethrown as
 * QsQueryException.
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

public class ItemContentGetter implements QsQueryResultCallback<String[]>{

   private final static Log _logger = LogFactory.getLog(ItemContentGetter.class);

   @Override
   public String[] resolveQueryResult(InputStream in) throws QsQueryException {

      XMLStreamReader reader;
      List<String> result = new ArrayList<>();

      try {
         WstxInputFactory factory = new WstxInputFactory();
         // Coalescing makes the reader deliver adjacent character data as one characters event. An
         // item whose text is split, for example by CDATA, then yields one whole entry rather than
         // only its first piece.
         factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
         reader = factory.createXMLStreamReader(in);

         while (reader.hasNext()) {
            if (reader.isStartElement()) {
               String localName = reader.getLocalName();
               if(localName.equals("item")) {

                  reader.next();
                  if(reader.isCharacters()) {
                     result.add(reader.getText());
                  }
                  else {
                     // When an item begins with something other than text, such as a child
                     // element, that event is stepped past and nothing is recorded for the item.
                     reader.next();
                     continue;
                  }
               }
            }
            reader.next();
         }

         if (_logger.isDebugEnabled()) {
            _logger.debug("Result: " + result.toString());
         }
         return result.toArray(new String[result.size()]);

      }
      catch (Exception ex) {
         _logger.error("Getting exception during resolving query result from QS: " + ex);
         throw new QsQueryException(
               "Getting exception during resolving query result from QS: ", ex);
      }

   }

}

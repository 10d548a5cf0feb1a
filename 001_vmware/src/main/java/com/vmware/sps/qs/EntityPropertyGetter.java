/*
 * Reads a query-service XML reply and returns one text value from it. getInstance hands out the
 * single shared instance, and resolveQueryResult keeps its parse state in locals, so the instance
 * holds nothing between calls.
 */
package com.vmware.sps.qs;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.sps.fault.QsQueryException;

import java.io.InputStream;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to get the entity's property from Query Service.
 *
 */
public class EntityPropertyGetter implements QsQueryResultCallback<String> {

   private static EntityPropertyGetter instance = new EntityPropertyGetter();
   private final static Log _logger = LogFactory.getLog(EntityPropertyGetter.class);

   private EntityPropertyGetter() {
   }

   public static EntityPropertyGetter getInstance() {
      return instance;
   }

   @Override
   public String resolveQueryResult(InputStream in) throws QsQueryException {
      XMLStreamReader reader;
      String result = null;

      try {
         reader = new WstxInputFactory().createXMLStreamReader(in);

         // Each start element is checked for text directly after it, and the last match wins. For
         // <r><name>vm1</name></r> the result is vm1; null comes back when no element has text
         // right after it.
         while (reader.hasNext()) {
            if (reader.isStartElement()) {
               reader.getLocalName();

               // The loop continues without another next, so an event reached here that is itself
               // a start element is checked in turn, which is how nested elements are reached.
               reader.next();
               if(reader.isCharacters()){
                  result = reader.getText();
               }
               continue;
            }
            reader.next();
         }
         return result;
      }
      catch (Exception ex) {
         _logger.error("Getting exception during resolving query result from QS: " + ex);
         throw new QsQueryException("Getting exception during resolving query result from QS: ", ex);
      }
   }


}

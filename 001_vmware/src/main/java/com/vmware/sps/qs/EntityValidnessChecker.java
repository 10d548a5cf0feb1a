/*
 * Turns a query-service XML reply into a yes/no answer. The first text directly after a start
 * element that is exactly "true" or "false" decides it. A null stream gives false; a reply with
 * neither gives null when built with allowNull, otherwise false.
 */
package com.vmware.sps.qs;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.sps.fault.QsQueryException;

import java.io.InputStream;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EntityValidnessChecker implements QsQueryResultCallback<Boolean> {

   private final static Log _logger = LogFactory.getLog(EntityValidnessChecker.class);

   /**
    * Makes a reply with no true/false value come back as null instead of false, so a caller can
    * tell "no answer" from "false".
    */
   private boolean _allowNull = false;

   public EntityValidnessChecker(boolean allowNull) {
      this._allowNull = allowNull;
   }

   public EntityValidnessChecker() {
      _allowNull = false;
   }

   @Override
   public Boolean resolveQueryResult(InputStream in) throws QsQueryException {
      XMLStreamReader reader;

      try {

         if (in == null) {
            return false;
         }

         reader = new WstxInputFactory().createXMLStreamReader(in);

         while (reader.hasNext()) {
            if (reader.isStartElement()) {
               reader.getLocalName();

               reader.next();
               if (reader.isCharacters()) {
                  String existLabel = reader.getText();

                  // Any other text, such as whitespace between elements or "TRUE", decides nothing
                  // and the scan goes on.
                  if (existLabel.equals("true")) {
                     return true;
                  } else if (existLabel.equals("false")) {
                     return false;
                  }
               } else {
                  // The reader already sits on the following event, so the loop re-examines it
                  // without advancing; a nested start element is checked this way.
                  continue;
               }
            }
            reader.next();
         }

         if(_allowNull) {
            return null;
         }

         return false;
      }
      catch (Exception ex) {
         _logger.error("Getting exception during resolving query result from QS: " + ex);
         throw new QsQueryException("Getting exception during resolving query result from QS: ", ex);
      }
   }

}

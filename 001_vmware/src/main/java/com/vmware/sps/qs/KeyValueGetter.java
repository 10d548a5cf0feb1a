/*
 * Builds a key-to-value map from a query-service reply. XmlParser reads the key and value under
 * each child of the resultSet node. Any parsing failure is logged and rethrown as
 * QsQueryException.
 */
package com.vmware.sps.qs;

import com.vmware.sps.fault.QsQueryException;
import com.vmware.vim.storage.common.util.XmlParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Callback handler for key-value types
 *
 */
public class KeyValueGetter implements QsQueryResultCallback<Map <String, String>> {
   private static final Log _logger = LogFactory.getLog(KeyValueGetter.class);

   @Override
   public Map<String, String> resolveQueryResult(InputStream in) throws QsQueryException {
      Map<String, String> map = new HashMap<>();
      try {
         XmlParser parser = new XmlParser();
         parser.loadInputStream(in);
         Node resultSet = parser.getNode("resultSet", null);

         // A resultSet without children is a normal empty answer: it returns an empty map, not an
         // error.
         if (!resultSet.hasChildNodes()) {
            _logger.debug("[KeyValueGetter] queryResponse is empty!");
            return map;
         }

         NodeList childNodes = resultSet.getChildNodes();
         for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            String key = parser.getString("key", node);
            String value = parser.getString("value", node);
            // An entry whose key or value is null or empty is logged and dropped rather than
            // failing the whole reply. For entries (a, 1) and (b, empty) the map holds only a=1.
            if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
               _logger.warn("[KeyValueGetter] invalid data - key=" + key + ", value=" + value);
            } else {
               // A repeated key keeps the value read last, because HashMap.put replaces the
               // earlier one.
               map.put(key, value);
               if(_logger.isDebugEnabled()) {
                  _logger.debug("[KeyValueGetter] deserialized output - key=" + key + ", value=" + value);
               }
            }
         }
         return map;
      } catch (Exception e) {
         _logger.error("Error during KeyValueGetter", e);
         throw new QsQueryException("Error during KeyValueGetter", e);
      }
   }
}

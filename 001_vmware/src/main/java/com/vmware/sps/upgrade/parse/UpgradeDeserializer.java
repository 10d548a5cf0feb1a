/*
 * Turns an exported XML query result into VasaProviderInfo objects, keyed by managed object id,
 * with a Castor Unmarshaller. The constructor loads the mapping from the classpath once and sets
 * the unmarshaller to ignore unknown elements and attributes. deserializeVasaProviderInfo then
 * strips attributes from each object node and its nested nodes before unmarshalling it. Each
 * object is handled inside its own try block, so one failing node is logged and skipped while the
 * others are still returned.
 */
package com.vmware.sps.upgrade.parse;

import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.storage.common.util.XmlParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Unmarshaller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Used to deserialize VASA provider data from xml.
 *
 */
public class UpgradeDeserializer {
   private Unmarshaller unmarshaller;
   private static final Logger log = LoggerFactory.getLogger(UpgradeDeserializer.class);
   /**
    * The moId child is found only when its node name is exactly "ns2:moId"; under any other prefix
    * the loop finds no match and the object is stored under a null key.
    */
   private static String NAMESPACE_PREFIX = "ns2";

   /**
    * 
    * @throws RuntimeException
    *            when initialize fails
    */
   public UpgradeDeserializer() {
      // Any failure while loading the mapping, such as a resource that cannot be found, is logged
      // here, and the caller sees only an unchecked RuntimeException.
      try {
         String MAPPING_FILE = "com/vmware/vim/sms/qs/mapping/dataObjectMapping.xml";
         URL mappingFileUrl = this.getClass().getClassLoader().getResource(MAPPING_FILE);
         Mapping mapping = new Mapping();
         mapping.loadMapping(mappingFileUrl);
         unmarshaller = new Unmarshaller(mapping);
         unmarshaller.setIgnoreExtraElements(true);
         unmarshaller.setIgnoreExtraAttributes(true);
      } catch (Exception e) {
         // Log the error and throw a RuntimeException instead
         log.error("Error during initialization of Deserializer instance!", e);
         throw new RuntimeException();
      }
   }

   /**
    * Returns null when resultSet has no children; otherwise a HashMap in which a repeated moId
    * keeps only the object that came later in the document.
    */
   public Map<String, VasaProviderInfo> deserializeVasaProviderInfo(InputStream inputStream) throws Exception {
      Map<String, VasaProviderInfo> vasaProviderDetails = new HashMap<String, VasaProviderInfo>();
      log.trace("Implementation of deserialize");
      XmlParser parser = new XmlParser();
      parser.loadInputStream(inputStream);
      Node resultSet = parser.getNode("resultSet", null);
      if (!resultSet.hasChildNodes()) {
         log.debug("[deserialize] queryResponse is empty!");
         return null;
      }
      // The element name of the first child is taken as the type of every object, and both XPath
      // queries below are built from it.
      String returnType = resultSet.getChildNodes().item(0).getNodeName();
      log.debug("[deserialize] Deserializing {} objects of type {}", resultSet.getChildNodes().getLength(),
            returnType);

      // objInstances and returnNodes are matched by index, so the nth object node is cleaned
      // together with the nth return node.
      NodeList objInstances = parser.getNodeList("resultSet/" + returnType, null);
      NodeList returnNodes = parser.getNodeList("resultSet/" + returnType + "/return", null);

      // all these nodes belong to the same type
      for (int objCtr = 0; objCtr < objInstances.getLength(); objCtr++) {
         Node objNode = objInstances.item(objCtr);
         try {
            removeAttributes(objNode);
            removeAttributes(returnNodes.item(objCtr));
            // We don't use xsi:type in this case anyway so we are removing it
            // from the parent and all the children.
            NodeList childNodes = objNode.getChildNodes();
            for (int nodeCtr = 0; nodeCtr < childNodes.getLength(); nodeCtr++) {
               NodeList retChildNodes = childNodes.item(nodeCtr).getChildNodes();
               for (int innerNodeCtr = 0; innerNodeCtr < retChildNodes.getLength(); innerNodeCtr++) {
                  removeAttributes(retChildNodes.item(innerNodeCtr));
               }
            }
            Object obj = null;
            String moId = null;
            // The moId is searched only among the children of the object's first child, and the
            // search stops at the first match.
            NodeList nodeList = objNode.getChildNodes().item(0).getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
               Node node = nodeList.item(i);
               if (node.getNodeName().equals(NAMESPACE_PREFIX + ":" + "moId")) {
                  moId = node.getTextContent();
                  break;
               }
            }
            obj = unmarshaller.unmarshal(objNode);
            log.trace("[deserialize] deserialized output " + obj);
            // A node that unmarshals to another type fails this cast, and the catch below skips
            // just that node.
            VasaProviderInfo vpInfo = (VasaProviderInfo) obj;
            vasaProviderDetails.put(moId, vpInfo);
         } catch (Exception e) {
            log.warn("Skipping node " + objNode + " due to an error during deserialization", e);
         }
      }

      return vasaProviderDetails;
   }

   /**
    * Expects an Element, because the node is cast before its attributes are read; each collected
    * attribute name is then removed by name.
    */
   private void removeAttributes(Node node) {
      // Collect the attribute names first, since removing while iterating would shift the map
      NamedNodeMap nodeAttributeMap = ((Element) node).getAttributes();
      List<String> attributeList = new ArrayList<String>();
      for (int attrCtr = 0; attrCtr < nodeAttributeMap.getLength(); attrCtr++) {
         attributeList.add(nodeAttributeMap.item(attrCtr).getNodeName());
      }
      for (String attr : attributeList) {
         ((Element) node).removeAttribute(attr);
      }
   }
}

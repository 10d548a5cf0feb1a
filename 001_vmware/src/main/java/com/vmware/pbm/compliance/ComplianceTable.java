package com.vmware.pbm.compliance;

import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.storage.common.util.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Singleton holding the symmetric lookup tables loaded from RuleSet.xml. They combine two
 * compliance statuses, or two compliance task statuses, with "and" or "or".
 */
public class ComplianceTable {

   /**
    * Volatile is needed for the double-checked locking in getInstance, so other threads never see
    * a partly built table.
    */
   private static volatile ComplianceTable instance = null;

   private static final String xmlResource = "RuleSet.xml";

   private static final Logger _log = LoggerFactory.getLogger(ComplianceTable.class);

   /**
    * 'and' table
    */
   private Map<String, String> andMap = null;
   /**
    * 'or' table
    */
   private Map<String, String> orMap = null;

   private Map<String, String> andTaskMap = null;
   private Map<String, String> orTaskMap = null;

   private XmlParser configParser = null;

   /**
    * @throws XPathExpressionException
    * @throws IOException
    * @throws SAXException
    * @throws ParserConfigurationException
    * 
    */
   private ComplianceTable() throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
      configParser = new XmlParser();

      // read the rule set xml
      InputStream is = this.getClass().getResourceAsStream(xmlResource);

      configParser.loadInputStream(is);

      andMap = new HashMap<String, String>();
      orMap = new HashMap<String, String>();
      andTaskMap = new HashMap<String, String>();
      orTaskMap = new HashMap<String, String>();
      // The maps must be created before loading, because loadTable writes into them.
      loadAllTables();
   }

   private void loadAllTables() throws XPathExpressionException {

      String path = "/table/and[@category='ComplianceStatus']/rule";
      loadTable(path, ComplianceResult.ComplianceStatus.class, andMap);

      path = "/table/or[@category='ComplianceStatus']/rule";
      loadTable(path, ComplianceResult.ComplianceStatus.class, orMap);

      path = "/table/and[@category='ComplianceTaskStatus']/rule";
      loadTable(path, ComplianceResult.ComplianceTaskStatus.class, andTaskMap);

      path = "/table/or[@category='ComplianceTaskStatus']/rule";
      loadTable(path, ComplianceResult.ComplianceTaskStatus.class, orTaskMap);
   }

   /**
    * static method to singleton this class
    * 
    */
   public static ComplianceTable getInstance() throws Exception {

      // Construction errors propagate and leave instance null, so the next call tries to load
      // again.
      if (instance == null) {
         // wrap creation of the object ensuring if two threads
         // try to create at the same time there is no race
         // condition
         synchronized (ComplianceTable.class) {
            // test again in case two threads went in the same time
            if (instance == null) {
               instance = new ComplianceTable();
            }
         }
      }

      return instance;
   }

   /**
    * load a rule table from a given nodepath
    * 
    * @param nodePath
    *            The xml node path where the table is located
    * @param tableMap
    *            The map in which the table will be copied
    * @throws XPathExpressionException
    */
   private <T extends Enum<T>> void loadTable(String nodePath, Class<T> enumClass, Map<String, String> tableMap) throws XPathExpressionException {

      // get the list of nodes that match the rule path
      NodeList andRules = configParser.getNodeList(nodePath, null);

      int itemCount = andRules.getLength();

      for (int i = 0; i < itemCount; i++) {
         // get the list of nodes
         Node node = andRules.item(i);

         // get a, b and associated result
         String[] complianceStatusArray = new String[2];
         // Each rule holds two statuses, a and b, plus a result. An invalid status name stops
         // loading, because computeKey validates it against the enum.
         complianceStatusArray[0] = configParser.getString("a/text()", node);
         complianceStatusArray[1] = configParser.getString("b/text()", node);

         String key = computeKey(enumClass, complianceStatusArray);

         String result = configParser.getString("result/text()", node);

         // add this to the table
         tableMap.put(key, result);
      }
   }

   /**
    * compute a key from two enumeration values
    * 
    * @param enumClass
    *            the enumeration the values must belong to
    * @param keyArray
    *            the two values; sorted in place
    * @return the key
    */
   private <T extends Enum<T>> String computeKey(Class<T> enumClass, String[] keyArray) {

      // retrieve the compliance status enum values
      // this will ensure that the values are correct
      // NOTE: this will throw an exception if there is a bad value.
      Enum.valueOf(enumClass, keyArray[0]);
      // Called only to validate the values. valueOf throws IllegalArgumentException for a name
      // outside the enum, and throws for null.
      Enum.valueOf(enumClass, keyArray[1]);

      // always sort this thing
      Arrays.sort(keyArray);

      // Sorting makes the key independent of order. Example: ("NonCompliant","Compliant") and
      // ("Compliant","NonCompliant") both give "Compliant:NonCompliant".
      String key = keyArray[0] + ":" + keyArray[1];
      return key;
   }

   /**
    * Compute A and|or B in the table
    *
    * @param a
    *           compliance status A to add
    * @param b
    *           compliance status B to add
    * @param anding
    *           If true anding table will be queried otherwise we assume or table
    * @return the result String if found
    */
   public String computeComplianceStatus(String a, String b, boolean anding) {

      // order these now as the rules are symmetrical
      // and we always want the key to be same even if a and b are switched e.g
      // A:1,B:2 key == B:2,A:1 key
      String[] complianceStatusArray = new String[] { a, b };

      // An unknown status throws here instead of returning null. A valid pair with no rule returns
      // null.
      String key = computeKey(ComplianceResult.ComplianceStatus.class, complianceStatusArray);

      if (anding) {
         return andMap.get(key);
      } else {
         return orMap.get(key);
      }
   }

   /**
    * Works like computeComplianceStatus, but validates against ComplianceTaskStatus and uses the
    * task tables.
    */
   public String computeComplianceTaskStatus(String a, String b, boolean anding) {

      // order these now as the rules are symmetrical
      // and we always want the key to be same even if a and b are switched e.g
      // A:1,B:2 key == B:2,A:1 key

      String[] complianceTaskStatusArray = new String[] { a, b };

      String key = computeKey(ComplianceResult.ComplianceTaskStatus.class, complianceTaskStatusArray);

      if (anding) {
         return andTaskMap.get(key);
      } else {
         return orTaskMap.get(key);
      }
   }

}

package com.vmware.pbm.qs;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.vmware.pbm.util.PBMUtils;
import com.vmware.pbm.util.exception.TooManyItems;
import com.vmware.vim.binding.pbm.version.internal.versions;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.vmomi.core.soap.Marshaller;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QsUtils {
   
   private static final Log _logger = LogFactory.getLog(QsUtils.class);;
   
   static public final String DEFAULT_TARGET_ID = "target";

   static public final String ITEM_TAG = "item";
   
   static public final String ASSOCIATION_DOCUMENT_ROOT_LABEL = "association";
   static public final String ASSOCIATION_QS_ID = "urn:vmomi:association:%1s-%2s:%3s";

   static public final String SERVICE_UUID = "123456";
   
   static public final String PBM_PRODUCT = "PBM";
   static public final String VPX_PRODUCT = "vpx";

   static public final String QS_ID_NAMESPACE_PBM = "com.vmware.pbm";
   static public final String URN_QS_ID_NAMESPACE_PBM = "urn:" + QS_ID_NAMESPACE_PBM;
   
   
   
   /**
    * QS declarations
    */
   private static String namespaceDecls =
         "(: Query name: pbm-query-%s :)\n"
         + "declare namespace qs=\"urn:vmware:queryservice\";\n"
         + "declare namespace vim25=\"urn:vim25\";\n"
         + "declare default element namespace \"urn:pbm\";\n"
         + "declare namespace xlink=\"http://www.w3.org/1999/xlink\";";
   
   private static String namespaceVPXDecls =
         "(: Query name: pbm-query-%s :)\n"
         + "declare default element namespace \"urn:vim25\";\n"
         + "declare namespace qs=\"urn:vmware:queryservice\";\n"
         + "declare namespace vim25=\"urn:vim25\";\n"
         + "declare namespace xlink=\"http://www.w3.org/1999/xlink\";";


   /**
    * Building blocks of the QS query assembled by {@link #getActualQuery(String, String[])}:
    * the target set is bound to <code>$targetSet</code>, every target is returned as an
    * <code>item</code> element carrying the requested properties, and all items are wrapped
    * into a <code>result</code> element.
    */
   public    static String letClause = "let $targetSet := ";
   public    static String returnClauseFormat = 
             "let $items := for $target in $targetSet \n"
         +   "return <" + ITEM_TAG + " qs:id=\"{$target/@qs:id}\">%1s</" + ITEM_TAG + ">";
   /**
    * Counts $targetSet, the variable bound by letClause; renaming one without the other breaks
    * this clause.
    */
   public    static String itemCount = 
         String.format("let $itemCount := <itemCount>{count($%1$sSet)}</itemCount>", DEFAULT_TARGET_ID);
   public    static String finalReturn = String.format(
         "return <result" +
               " xmlns:qs=\"urn:vmware:queryservice\"" +
               " xmlns:vim25=\"urn:vim25\"" +
               " xmlns=\"urn:pbm\"" +
               " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
               " xmlns:xlink=\"http://www.w3.org/1999/xlink\"" +
               " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
               "{$items}" +
               "</result>");
   
   
   public static String getNamespaceDecls(String queryName) {
      if(queryName == null) {
         queryName = PBM_PRODUCT;
      }
      // A null name gives the query-name comment "pbm-query-PBM".
      return String.format(namespaceDecls, queryName);
   }
   
   public static String getNamespaceVPXDecls(String queryName) {
      if(queryName == null) {
         queryName = PBM_PRODUCT;
      }
      return String.format(namespaceVPXDecls, queryName);
   }

   /**
    * Builds a QS query over the given document set, returning one item per target
    * with the requested properties of that target.
    * 
    * @param targetDocument
    *        the target set, e.g. $ComputeResourceSet
    * @param requestedProperty
    *        paths relative to the target, e.g. host, datastore/info
    *        
    * @return the full QS query, or an empty string if <code>targetDocument</code>
    *         is null or empty.
    */
   public static String getActualQuery(String targetDocument, 
                                       String[] requestedProperty) {
      //validate target document
      if(targetDocument == null || targetDocument.isEmpty()) {
         // Returns an empty string rather than throwing, so callers must check for an empty query.
         return "";
      }
      
      String requestedPropertyQuery = "";
      //Append one clause per requested property
      if(requestedProperty != null) {
         for(String property : requestedProperty) {
            // Each property becomes an enclosed expression, so "host" and "datastore/info" give
            // {$target/host}{$target/datastore/info}; the properties are inserted as they are,
            // without escaping.
            requestedPropertyQuery += "{$target/" + property + "}";
         }
      }
      String retClause = String.format(returnClauseFormat, requestedPropertyQuery);
      
      // The %Ns specifiers with a width of 1 pad nothing, so each argument is inserted in full at
      // its position.
      String actualQuery = String.format(
            "%1s\n\n"
            + "%2s %3s\n"
            + "%4s\n"
            + "%5s ",
            getNamespaceDecls("getActualQuery"),
            letClause, targetDocument, retClause, finalReturn);
      
      return actualQuery;
   }
   
   /**
    * Given a Vmodl DataObject, this method creates, if it exists, a 
    * Vmodl Field corresponding to the DataObject's Vmodl Type.
    * 
    * @param object : {@link DataObject}
    * 
    * @return Field represented by the DataObject class.
    */
   public static Field getVmodlField(DataObject object) {
      return getVmodlField(object.getClass());
   }

   /**
    * Given a Vmodl DataObject class, this method creates, if it exists, a 
    * Vmodl Field corresponding to input class Vmodl Type.
    * 
    * @param clz : Input class
    * 
    * @return Field represented by the input class
    */
   public static Field getVmodlField(Class<? extends DataObject> clz) {
      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      // The field is named after the simple class name; if the class has no VMODL type, the type
      // is whatever the type map returns for it.
      Field field = new Field(clz.getSimpleName(), typeMap.getVmodlType(clz));
      
      return field;
   }
   
   /**
    * Serializes the given DataObject into its QS XML representation.
    * 
    * @param object
    *        the object to serialize
    * @return String
    */
   public static String serializeObject(DataObject object) {
      XMLOutputFactory outFactory = new WstxOutputFactory();
      // Serialization always uses the stable PBM version, whatever the object's own version.
      VmodlVersion version = VmodlVersionMap.Factory.getVmodlVersionMap()
            .getVersion(versions.PBM_VERSION_STABLE);
      Marshaller marshaller = VmodlContext.getContext().createQSMarshaller(version);
      
      StringWriter writer = new StringWriter();
      try {
         Field field = getVmodlField(object);
         // Any marshalling failure, checked or not, reaches the caller as a RuntimeException.
         marshaller.marshal(field, object, outFactory.createXMLStreamWriter(writer));
      } catch (Exception e) {
          throw new RuntimeException(e);
      }
      
      return writer.toString();
   }
   
   /**
    * Creates a StAX input factory that resolves neither DTDs nor external entities.
    */
   private static XMLInputFactory newInputFactory() {
      XMLInputFactory factory = new WstxInputFactory();
      // DTDs and external entities are turned off for every reader this class creates, so the
      // response cannot load outside resources while it is parsed.
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      return factory;
   }
   
   
   /**
    * Creates a PBM VMODL DataObject from the Query Service input stream content corresponding
    * to the data object (denoted by input field) that is sent by the Query Response.
    * 
    * WARNING: This method should be used in very rare circumstances. It doesn't expect a list 
    * of objects in the response but only a single object. This could come in handy if the specific 
    * object in the response is guaranteed to be a single one.
    * 
    * @param is : Input stream
    * @param field : Field associated with the DataObject that is expected in the input stream
    * @return the object built from the first element, or null if there is none
    */
   @SuppressWarnings("unchecked")
   public static <T> T getVmodlObjectFromStream(final InputStream is,
                                                final VmodlField field) {
      Object vmodlObject = null;
      XMLStreamReader reader;
      
      try {
         reader = newInputFactory().createXMLStreamReader(is);
         try {
            while (reader.hasNext()) {

               // Only the first start element is unmarshalled, usually the document root, and the
               // rest of the stream is ignored; a stream without any element yields null.
               if (reader.isStartElement()) {
                  vmodlObject = QsUtils.processProperty(reader, field);
                  break;
               } else {
                  reader.next();
               }
            }
          } finally {
             reader.close();
          }
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
      
      return (T) vmodlObject;
   }
   
   /**
    * Given a query Input stream, this method creates a map<K, V> where, for every
    * item, the first property is the key and the following properties are the values.
    * Values of items with the same key are merged.
    * 
    * @param inputStream : Input stream
    * @param key : Field of the key property
    * @param value : Field of the value properties
    * @return Map with VMODL objects keyed by the first property of each item.
    */
   @SuppressWarnings("unchecked")
   public static <K, V> Map<K, ArrayList<V>> getKeyedPropertiesFromStream(final InputStream inputStream,
                                                                          final VmodlField key,
                                                                          final VmodlField value) {
      Map<K, ArrayList<V>> map = new HashMap<K, ArrayList<V>>();
      XMLStreamReader reader;
     
      try {
        reader = newInputFactory().createXMLStreamReader(inputStream);
        try {
          while (reader.hasNext()) {

            if (reader.isStartElement()) {
               String localName = reader.getLocalName();
               if (localName.equals(QsUtils.ITEM_TAG)) {
                  // Moves into the item; the first property parsed is the key and every later one
                  // up to the item's end tag is a value.
                  reader.next();
                  localName = reader.getLocalName();
                  K k = null;
                  boolean isKey = true;
                  ArrayList<V> values = new ArrayList<V>();
                  // Stops when the item end tag is reached; processProperty is relied upon to
                  // leave the reader on the next sibling or the item end tag, otherwise localName
                  // stays unchanged and the same position is parsed again.
                  while (!(QsUtils.ITEM_TAG.equals(localName)) && reader.hasNext()) {
                      Object property = QsUtils.processProperty(reader, isKey ? key : value);
                      if(isKey) {
                            k = (K) property;
                            isKey = false;
                      } else {
                            // Array-valued properties are flattened, so a value of three elements
                            // adds three entries instead of one array.
                            if (property instanceof Object[]) {
                                values.addAll(Arrays.asList((V[]) property));
                            } else {
                                values.add((V) property);
                            }
                      }
                      
                      // After a value the reader may be on text or whitespace without a name,
                      // where getLocalName would throw; null keeps the loop going.
                      if (reader.hasName()) {
                         localName = reader.getLocalName();
                      } else {
                         localName = null;
                      }
                  }
                  
                  // Items that share a key are merged into one list in stream order; an item
                  // without any property leaves k null and adds an empty list under the null key,
                  // which HashMap allows.
                  if(map.containsKey(k)) {
                      ArrayList<V> existingValues = map.get(k);
                      existingValues.addAll(values);
                  } else {
                      map.put(k, values);
                  }
               } else {
                  reader.next();
               }
            } else {
               reader.next();
            }
          }
        } finally {
          reader.close();
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
     
      return map;
    }
   
   /**
    * Given a query Input stream, this method creates a list of VMODL objects 
    * corresponding to the input field.
    * @param <T>
    * 
    * @param inputStream : Input stream
    * @param field : Input field
    * @return List of VMODL objects corresponding to input field.
    */
   @SuppressWarnings("unchecked")
   public static <T> ArrayList<T> getPropertiesFromStream(final InputStream inputStream,
                                                          final VmodlField field) {
     final String ITEM_TAG = "item";
     ArrayList<T> properties = new ArrayList<T>();
     XMLStreamReader reader;
     
     try {
        reader = newInputFactory().createXMLStreamReader(inputStream);
        try {
          while (reader.hasNext()) {

            if (reader.isStartElement()) {
               String localName = reader.getLocalName();
               if (localName.equals(ITEM_TAG)) {
                  // Steps past the item start tag so the unmarshaller starts at the item's
                  // content; every item adds exactly one entry, which can be null.
                  reader.next();
                  Object property = processProperty(reader, field);
                  properties.add((T) property);
               } else {
                  reader.next();
               }
            } else {
               reader.next();
            }
          }
        } finally {
          reader.close();
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
     
     return properties;
   }
   
   /**
    * Given a query Input stream, this method returns the text content of
    * every item element.
    * 
    * @param inputStream : Input stream
    * @return List of the items' text contents.
    */
   public static ArrayList<String> getStringFromStream(final InputStream inputStream) {
     final String ITEM_TAG = "item";
     ArrayList<String> properties = new ArrayList<String>();
     XMLStreamReader reader;
     
     try {
        reader = newInputFactory().createXMLStreamReader(inputStream);
        try {
          while (reader.hasNext()) {

            if (reader.isStartElement()) {
               String localName = reader.getLocalName();
               if (localName.equals(ITEM_TAG)) {
                  // getElementText leaves the reader on the item's end tag, and the next() below
                  // moves past it; an item with child elements makes getElementText throw.
                  final String value = reader.getElementText();
                  properties.add(value);
               }
            }
            reader.next();
          }
        } finally {
          reader.close();
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
     
     return properties;
   }
   
   /**
    * @see <code>getDataFromStream(InputStream, List&lt;TagAttributeValue&gt;, int)</code>
    */
   public static List<List<TagAttributeValue>> getDataFromStream(final InputStream inputStream,
                                                                 final List<TagAttributeValue> tagsAndAttributes) {
      return getDataFromStream(inputStream, tagsAndAttributes, -1);
   }
   
   /**
    * For each item in the given <code><i>inputStream</i></code>, extracts only and all of the values
    * for the tags specified via <code><i>tagsAndAttributes</i></code> and creates a list of
    * <code>{@link TagAttributeValue}</code> objects which will hold these values for every such item.
    * The input stream is closed when this method returns.
    * 
    * @param inputStream
    *       Data extracted from Pbm-Query-Response.
    * @param tagsAndAttributes
    *       Tags and attributes, whose values are to be extracted. Tags/attributes are NOT traversed
    *       in relation to other tags/attributes, i.e. an instance of this type is responsible only
    *       for checking the value of a single attribute or tag.
    * @param maxItems
    *       Specifies the maximum amount of items to be handled. If more items are found,
    *       {@link TooManyItems} is raised (wrapped in a RuntimeException).
    *       <p>
    *       Unrestricted, if not positive.
    * @return List<List<{@link TagAttributeValue}>>
    *       The number of the entries in the returned list is the number of the found items in the
    *       <code>inputStream</code>. Each of these entries holds a list of <code>TagAttributeValue
    *       </code> entries, such that there's a one-to-one mapping between the tags and attributes
    *       in the <code>tagsAndAttributes</code>  and the <code>TagAttributeValue</code> objects in 
    *       this list. The first entry reuses the <code>tagsAndAttributes</code> list itself.
    */
   public static List<List<TagAttributeValue>> getDataFromStream(final InputStream inputStream,
                                                                 final List<TagAttributeValue> tagsAndAttributes,
                                                                 final int maxItems) {

      try {
         PBMUtils.assertArgNotNull(inputStream, "inputStream");

         final List<List<TagAttributeValue>> result = new ArrayList<List<TagAttributeValue>>();

         // With no tags or attributes nothing can be extracted, so the stream is not parsed at all
         // and an empty list is returned.
         if (tagsAndAttributes == null || tagsAndAttributes.isEmpty()) {
            return result;
         }
         
         final String ITEM_TAG = "item";
         XMLStreamReader reader;
         
         int numFound = 0;
         List<TagAttributeValue> currList = tagsAndAttributes;
         
         try {
            reader = newInputFactory().createXMLStreamReader(inputStream);
            try {
               while (reader.hasNext()) {
                  
                  if (!reader.isStartElement()) {
                     reader.next();
                     continue;
                  }

                  final String localName = reader.getLocalName();
                  if (!(localName.equals(ITEM_TAG))) {
                     reader.next();
                     continue;
                  }

                  // Steps past the item start tag so that processItem sees the item's children and
                  // stops at the item's own end tag rather than at its start.
                  reader.next();
                  ++numFound;

                  // The limit is checked as each item starts, so with maxItems 3 the fourth item
                  // raises TooManyItems after three items have already been filled in; a maxItems
                  // of 0 or below never raises.
                  if (maxItems > 0 && numFound > maxItems) {
                     throw new TooManyItems("Found more than " + maxItems + " items");
                  }
                  
                  if (numFound > 1) {
                     // Every item after the first gets a fresh copy of the template list, so
                     // values set for one item are never overwritten by the next; the first item
                     // fills the caller's list itself.
                     currList = deepCopyTagAndAttributeList(tagsAndAttributes);
                  }

                  result.add(currList);
                  QsUtils.processItem(reader, currList);                  
                  
               }
            } finally {
               reader.close();
            }
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
         
         return result;
      } finally {
         // The stream is closed here on every path, including the early return for empty
         // tagsAndAttributes and when parsing fails.
         PBMUtils.close(inputStream);
      }

   }
  
   /**
    * Creates a VMODL object instance defined by the input Vmodl field which corresponds
    * to the current Xml element in the input stream.
    * 
    * @param reader
    * @param field
    * @return VMODL object or null if property not present
    * @throws Exception
    */
   private static Object processProperty(XMLStreamReader reader,
                                         VmodlField field) throws Exception {
       // A new unmarshaller is made for every property, always for the stable PBM version, so
       // parsing is not tied to the version of the server that sent the response.
       final VmodlVersion version = VmodlVersionMap.Factory.getVmodlVersionMap()
               .getVersion(versions.PBM_VERSION_STABLE);
       final Unmarshaller unmarshaller =
               VmodlContext.getContext().createQSResponseUnmarshaller(version, null);
       final Object object = unmarshaller.unmarshal(field, reader);
       
       return object;
   }

   /**
    * Extracts the "bottom line" data found in the given <code>reader</code>'s stream representing
    * an <i>item</i> node and represents it more directly accessible order, encapsulated in a 
    * list of {@link TagAttributeValue TagAttributeValue} objects. This effect is achieved by 
    * comparison with ones passed to this instance via <code>tagsAndAttributes</code>. Such 
    * arguments specify QNames and not values; the values found are set on them.
    * 
    * @see <code>{@link QsUtils#getDataFromStream(InputStream, List)}</code>
    * 
    * @param reader
    * @param tagsAndAttributes
    *           List of QNames, values for which should be extracted
    *           <p>
    *           Non-null <br>
    *           Non-empty
    * @return List<TagAttributeValue>
    * @throws XMLStreamException
    */
   private static List<TagAttributeValue> processItem(XMLStreamReader reader,
                                                      List<TagAttributeValue> tagsAndAttributes)
         throws XMLStreamException {

      PBMUtils.assertArgNotNull(tagsAndAttributes, "tagsAndAttributes");
      
      if (tagsAndAttributes.isEmpty()) {
         throw new IllegalArgumentException(
               "The 'tagsAndAttributes' list shouldn't be empty.");
      }  
      
      // Runs until the end tag of the enclosing item, so the reader must already be inside an
      // item; a stream that ends first makes next() fail, which is wrapped in a RuntimeException
      // by the caller.
      while (!(reader.isEndElement() && QsUtils.ITEM_TAG.equals(reader.getLocalName()))) {
         if (!reader.isStartElement()) {
            reader.next();
            continue;
         }
            
         final QName tagQName = new QName(reader.getNamespaceURI(), reader.getLocalName());
         
         // Only the first entry whose tag equals the element's QName receives a value, because of
         // the break below; a second entry with the same tag but another attribute is never filled
         // from the same element.
         for (TagAttributeValue ta : tagsAndAttributes) {
            if (!ta.getTag().equals(tagQName)) {
               continue;
            }
            
            final QName taAttrQName = ta.getAttribute();
            // With no attribute the element's text is taken, and getElementText leaves the reader
            // on the element's end tag; if the element has child elements it fails and is rethrown
            // with the tag name.
            if (taAttrQName == null) {
               try {
                  ta.setValue(reader.getElementText());
               } catch (XMLStreamException e) {
                  throw new XMLStreamException(
                        "Expected plain text content for element: " + tagQName, e);
               }
            } else {
               ta.setValue(getAttributeVal(reader, taAttrQName));
            }
            
            break;
         }
         
         // Skips whatever is left of the element, including nested children, so a nested element
         // with a matching tag is never read as its own property; the next() then moves past the
         // end tag.
         navigateToClosingTag(reader, tagQName);
         reader.next();
      }

      return tagsAndAttributes;
   }

   /**
    * @param taList
    * @return List<TagAttributeValue>
    *       Deep copy of <code>taList</code>, where the pure data in the input's
    *       elements are preserved in the returned list, excluding the possible
    *       values found in there.
    */
   private static List<TagAttributeValue> deepCopyTagAndAttributeList(List<TagAttributeValue> taList) {

      final List<TagAttributeValue> result = new ArrayList<TagAttributeValue>(taList.size());
      
      for (TagAttributeValue ta : taList) {
         result.add(new TagAttributeValue(ta.getTag(), ta.getAttribute()));
      }

      return result;
   }

   /**
    * NOTE: the reader's head will be left at the closing tag
    * 
    * @param reader
    * @param tagQName
    * @throws XMLStreamException
    */
   private static void navigateToClosingTag(XMLStreamReader reader, QName tagQName) 
         throws XMLStreamException {
      
      // Nested start elements are skipped by a recursive call so that an inner element of the same
      // name does not end the walk early; when the reader is already on the matching end tag,
      // nothing moves.
      while (!(reader.isEndElement() && isSameTag(reader, tagQName))) {
         reader.next();
         if (reader.isStartElement()) {
            navigateToClosingTag(reader, new QName(reader.getNamespaceURI(), reader.getLocalName()));
            reader.next();
         }
      }
   }

   public static String getStaxEventTypeName(int staxEventType) {
      switch (staxEventType) {
         case XMLStreamConstants.START_ELEMENT:
            return "START_ELEMENT";
         case XMLStreamConstants.END_ELEMENT:
            return "END_ELEMENT";
         case XMLStreamConstants.PROCESSING_INSTRUCTION:
            return "PROCESSING_INSTRUCTION";
         case XMLStreamConstants.CHARACTERS:
            return "CHARACTERS";
         case XMLStreamConstants.COMMENT:
            return "COMMENT";
         case XMLStreamConstants.START_DOCUMENT:
            return "START_DOCUMENT";
         case XMLStreamConstants.END_DOCUMENT:
            return "END_DOCUMENT";
         case XMLStreamConstants.ENTITY_REFERENCE:
            return "ENTITY_REFERENCE";
         case XMLStreamConstants.ATTRIBUTE:
            return "ATTRIBUTE";
         case XMLStreamConstants.DTD:
            return "DTD";
         case XMLStreamConstants.CDATA:
            return "CDATA";
         case XMLStreamConstants.SPACE:
            return "SPACE";
         case XMLStreamConstants.NAMESPACE:
            return "NAMESPACE";
         case XMLStreamConstants.NOTATION_DECLARATION:
            return "NOTATION_DECLARATION";
         case XMLStreamConstants.ENTITY_DECLARATION:
            return "ENTITY_DECLARATION";
         default:
            return "<UNKNOWN_STAX_EVENT_TYPE>";
      }
   }

   /**
    * @param reader
    * @param tag
    * @return boolean
    */
   private static boolean isSameTag(XMLStreamReader reader, QName tag) {
      
      //  If 'tag' has no namespace, any element matches. Otherwise both the
      // namespace and the local name must equal those of the reader's element.
      final String tagNamespaceURI = tag.getNamespaceURI();
      // && binds tighter than ||, so a QName without namespace matches any end element regardless
      // of its local name.
      return tagNamespaceURI == null || "".equals(tagNamespaceURI)
             || tagNamespaceURI.equals(reader.getNamespaceURI())
                && tag.getLocalPart().equals(reader.getLocalName());
   }
   
   /**
    * @see <code>#getAttributeVal(XMLStreamReader, QName)</code>
    */
   public static String getAttributeVal(XMLStreamReader reader, String attribute) {
      return getAttributeVal(reader, new QName(attribute));
   }
   
   /**
    * Retrieves the <i>value</i> of the <code>attribute</code> for the tag that the <code>
    * reader</code> is currently pointing at. If the <code>attribute</code> represents a 
    * namespace-qualified name, then a perfect match will be searched &ndash; i.e. the 
    * retrieved <code>String</code> will be the <i>value</i> of the attribute with name 
    * identical to the <code>attribute</code>'s name. If the <code>attribute</code> represents 
    * a <i>simple</i> name, i.e. one without namespace, then an <i>implicitly 
    * (pseudo)qualified</i> search will be made, such that consecutively every <i>qualified 
    * attribute</i> will be checked if it has a matching <i>local part/name</i> to the simple 
    * name.
    * 
    * @param reader
    * @param attribute
    * @return String
    */
   public static String getAttributeVal(XMLStreamReader reader, QName attribute) {
      
      PBMUtils.assertArgNotNull(reader, "reader");
      PBMUtils.assertArgNotNull(attribute, "attribute");
      
      // A blank namespace on the requested attribute means only local names are compared, so with
      // several attributes of that local name in different namespaces the first one in document
      // order is returned.
      final boolean dontCheckNamespace = StringUtils.isBlank(attribute.getNamespaceURI());
      
      for (int i = 0; i < reader.getAttributeCount(); ++i) {
         final QName attrName = reader.getAttributeName(i);

         if (   (!dontCheckNamespace && !attrName.getNamespaceURI().equals(attribute.getNamespaceURI()))
                || !(attrName.getLocalPart().equals(attribute.getLocalPart()))) {
            continue;
         }
         return reader.getAttributeValue(i);            
      }
        
      return null;
   }
   
   /**
    * Extracts the MOR information from a typical QS query result URI,
    * assuming that <code>uri</code> is of following form: 
    * <code>urn:vmomi:<i>&lt;MO_TYPE&gt;</i>:<i>&lt;MO_VALUE&gt;</i>:<i>&lt;SERVER
    * _GUID&gt;</i>"</code>
    * 
    * @param uri
    * @return the managed object reference, or null if <code>uri</code> is null, empty
    *         or not made of exactly five ':'-separated parts.
    */
   public static ManagedObjectReference getMorFromUri(String uri) {

      if (uri == null || uri.equals("")) {
         return null;
      }
      
      // For example "urn:vmomi:HostSystem:host-12:abc" splits into five parts, giving type
      // HostSystem, value host-12 and server GUID abc; a value that contains ':' gives more parts
      // and returns null.
      final String[] split = uri.split(":");
      if (split.length != 5) {
         return null;
      }

      final ManagedObjectReference mor = new ManagedObjectReference();
      mor.setType(split[2]);
      mor.setValue(split[3]);
      mor.setServerGuid(split[4]);
      
      return mor;
   }
   
   
   /**
    * Vmodl field implemetation.
    */
   public static class Field implements VmodlField
   {
      private String _name;
      private VmodlType _type;
      
      public Field(String name, VmodlType type) {
         _name = name;
         _type = type;
      }

      @Override
      public String getName() {
         return _name;
      }

      @Override
      public String getWsdlName() {
         return _name;
      }

      @Override
      public VmodlType getType() {
         return _type;
      }

      /**
       * Link and managed object types simply return the data type, since this field is never a
       * link.
       */
      @Override
      public VmodlType getLinkType() {
         return _type;
      }

      @Override
      public VmodlVersion getVersion() {
         return _type.getVersion();
      }

      @Override
      public String GetPrivilegeId() {
         return null;
      }

      @Override
      public boolean isOptional() {
         return false;
      }

      @Override
      public boolean isLink() {
         return false;
      }

      @Override
      public boolean isLinkable() {
         return false;
      }

      @Override
      public boolean isVisible(VmodlVersion version) {
         return _type.IsVisible(version);
      }

      @Override
      public boolean isSecret() {
         return false;
      }

      /**
       * The field always describes a single value, never an array or list.
       */
      @Override
      public CollectionType getCollectionType() {
         return CollectionType.NONE;
      }

      @Override
      public VmodlType getManagedObjectType() {
         return _type;
      }
   }
   
   /**
    * Holds a tag/attribute name pair and the value extracted for it.
    */
   public static class TagAttributeValue {
      
      private final QName  _tag;
      private final QName  _attribute;
      private       String _value;
   
      public TagAttributeValue(QName tag, QName attribute) {
         // The tag is required because processItem compares every element against it; the
         // attribute may be null, meaning the element's text is wanted.
         if (tag == null) {
            throw new NullPointerException();
         }
         _tag = tag;
         _attribute = attribute;
      }

      public QName getTag() {
         return _tag;
      }

      public QName getAttribute() {
         return _attribute;
      }
      
      public String getValue() {
         return _value;
      }
   
      public void setValue(String value) {
         _value = value;
      }

      public boolean equals(Object o) {
         if (o == null) {
            return false;
         }
         if (o == this) {
            return true;
         }
         if (o instanceof TagAttributeValue) {
            TagAttributeValue other = (TagAttributeValue) o;
            // Both tag and attribute take part in equality and the hash, and the value does not;
            // an instance without attribute throws NullPointerException here and in hashCode.
            return _tag.equals(other._tag) && _attribute.equals(other._attribute);
         }
         return false;
      }
   
      /**
       * Caches the hash once computed; a computed result of 0 is recomputed every call, which
       * gives the same number.
       */
      private volatile int hashCode = 0;
   
      public int hashCode() {
         int result = hashCode;
         if (result == 0) {
            result = 17;
            result = 31 * result + _tag.hashCode();
            result = 31 * result + _attribute.hashCode();
            hashCode = result;
         }
         return result;
      }
   
      public String toString() {
         return "[" + getClass().getSimpleName() + ": tag=" + _tag 
                   + ",  attribute=" + _attribute + ",   value=" + _value + "]";  
      }
   
   }
   
   /**
    * Builds the query service ID that will be passed to the query service.
    * @param pbmSubsystemIdentifier  
    *       The string that identifies the PbmSubsystem, e.g. the type and
    *       name of the storage device.
    * @param uniqueIdInPbmSubsystem
    *       The unique ID of the entity within the particular PbmSubsystem 
    *       where the query will be executed. Useful when some entities must 
    *       share the same pbmSubsystemIdentifier. If not set, then will not
    *       be used in building the query service ID.
    * @returns
    *       A query service ID, which could be sent to the query service. 
    */
   public static String buildQueryServiceId(String pbmSubsystemIdentifier,
         String uniqueIdInPbmSubsystem) {
      StringBuilder sb = new StringBuilder(100);
      
      sb.append(QsUtils.URN_QS_ID_NAMESPACE_PBM).append(":");
      // A null subsystem identifier is written as "null"; for example "disk" and no unique id give
      // "urn:com.vmware.pbm:disk:" followed by the server GUID.
      sb.append(pbmSubsystemIdentifier).append(":");
      if (uniqueIdInPbmSubsystem != null)
      {
         sb.append(uniqueIdInPbmSubsystem).append(":");   
      }
      
      sb.append(PBMUtils.getServerGuid()); 
           
      return sb.toString();
   }
   
   /**
    * Builds a Map of query options
    * 
    * @param product
    *       The target product. For example "vpx"
    * @param uuid
    *       unique id of the service object, optional
    * @returns
    *       Map The query options
    */
   public static Map<String, Object> buildQueryOptions(String product, String uuid) {
	   
       Map<String, Object> options = new HashMap<String, Object>();

       // Queries are never federated; they go only to the given product.
       options.put(QueryDispatcher.QueryOption.FEDERATED.name(), Boolean.FALSE);
       options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_PRODUCT.name(), product);
       
       if(_logger.isDebugEnabled()) {
    	   // This message is labelled TARGET_SPECIFIC_PRODUCT but logs the uuid.
    	   _logger.debug("query TARGET_SPECIFIC_PRODUCT= " + uuid);
       }
       
       // The uuid option is left out when null, so the query is not narrowed to one service
       // instance.
       if (uuid != null) {
          options.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_UUID.name(), uuid);
       }
       
       return options;
   }
   

}

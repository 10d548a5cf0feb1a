/*
 * Stand-in for SMS's DocumentHandler: builds and prints the VASA documents SMS keeps in the query
 * service.
 */
package com.vmware.vim.sms.provider.vasa.doc;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public final class DocumentHandler {

   /** @return the document as XML text */
   public static String getXML(Document document) throws Exception {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(document), new StreamResult(writer));
      return writer.toString();
   }

   /**
    * Builds the document of one VASA entity: a root element named after the entity type, in the
    * given namespace, carrying the entity's qs:id, with the given XML content (may be null).
    */
   public static Document getRootNode(String entityType, String qsId, String namespace,
         String content) throws Exception {
      String xml = "<" + entityType + " xmlns=\"" + escape(namespace)
            + "\" xmlns:qs=\"urn:vmware:queryservice\" qs:id=\"" + escape(qsId) + "\">"
            + (content == null ? "" : content) + "</" + entityType + ">";
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
   }

   private static String escape(String value) {
      return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
   }
}

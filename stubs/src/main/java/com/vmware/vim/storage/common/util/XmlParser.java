/*
 * Stand-in for the storage common library's XmlParser: loads an XML document and answers XPath
 * questions on it. Documents it parses itself are parsed without namespaces, so paths name
 * elements as they are written ("resultSet/item"); external entities are not read.
 */
package com.vmware.vim.storage.common.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlParser {

   private final XPath _xpath = XPathFactory.newInstance().newXPath();
   private Document _document;

   public void loadInputStream(InputStream in)
         throws ParserConfigurationException, SAXException, IOException {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      _document = factory.newDocumentBuilder().parse(in);
   }

   public void loadDocument(Document document) {
      _document = document;
   }

   /**
    * @param context node the path starts from; the document when null
    * @return the first node on the path, or null
    */
   public Node getNode(String path, Node context) throws XPathExpressionException {
      return (Node) _xpath.evaluate(path, start(context), XPathConstants.NODE);
   }

   /** @return the nodes on the path (an empty list when none) */
   public NodeList getNodeList(String path, Node context) throws XPathExpressionException {
      return (NodeList) _xpath.evaluate(path, start(context), XPathConstants.NODESET);
   }

   /** @return the string value of the path, or null when no node is on it */
   public String getString(String path, Node context) throws XPathExpressionException {
      Node node = getNode(path, context);
      return node == null ? null : node.getTextContent();
   }

   private Object start(Node context) {
      if (_document == null && context == null) {
         throw new IllegalStateException("No document loaded");
      }
      return context != null ? context : _document;
   }
}

/*
 * Stand-in for the query-service provider's feed factory: builds the feeds and entries a provider
 * posts.
 */
package com.vmware.vim.query.client.provider.impl;

import com.vmware.vim.query.core.provider.AtomFeedEntry;
import com.vmware.vim.query.core.provider.push.PushAtomFeed;
import com.vmware.vim.query.core.provider.push.PushAtomFeedEntry;
import com.vmware.vim.query.core.provider.push.PushEntryProperty;

import java.io.StringWriter;
import java.net.URI;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public final class FeedFactory {

   /**
    * @param document the document's new content; null for a DELETE
    * @throws TransformerException if the document cannot be serialized
    */
   public static PushAtomFeedEntry createPushAtomFeedEntry(URI objectId, Calendar time,
         AtomFeedEntry.ChangeType changeType, List<PushEntryProperty> properties,
         Document document) throws TransformerException {
      String content = null;
      if (document != null) {
         // The content is taken now, so later changes of the caller's DOM do not reach the feed.
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         StringWriter writer = new StringWriter();
         transformer.transform(new DOMSource(document), new StreamResult(writer));
         content = writer.toString();
      }
      return new PushAtomFeedEntry(objectId, time, changeType, properties, content);
   }

   public static PushAtomFeed createPushAtomFeed(Calendar time, String providerUuid,
         Iterator<PushAtomFeedEntry> entries) {
      return new PushAtomFeed(time, providerUuid, entries);
   }

   public static PushEntryProperty createPushEntryProperty(QName name, Calendar time) {
      return new PushEntryProperty(name, time);
   }
}

/*
 * Stand-in for SMS's documents of its VASA providers in the query service: each synced provider is
 * a provider of product SMS named by its id, whose documents are posted to the in-process query
 * service (com.vmware.vim.query.client.impl.QueryService) from the provider's data, and dropped
 * with it. A document is a root element named by the entity type in the provider's namespace,
 * with qs:id="urn:<namespace>:<type>:<id>:<provider id>", holding one <return> in the VASA
 * namespace http://com.vmware.vim.vasa/3.0/xsd:
 *   VasaProviderInfo                <uid/> <url/> <namespace/>
 *   StorageCapability               <uniqueIdentifier/> <capabilityName/> <capabilityDetail/>
 *   StorageCapabilityAssociation    <storageId/> <capabilityId/>
 *   CapabilityProfileAssociation    <storageId/> <profileId/>
 *   CapabilitySchema, CapabilityProfile, DefaultCapabilityProfile: the <return> is the data object
 *   as the data file holds it (the vmomi marshaller's plain form, with its xsi:type).
 */
package com.vmware.vim.sms.util;

import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.impl.dataservice.provider.ProviderConfigurationImpl;
import com.vmware.vim.query.client.impl.QueryService;
import com.vmware.vim.query.client.provider.impl.FeedFactory;
import com.vmware.vim.query.core.provider.AtomFeedEntry.ChangeType;
import com.vmware.vim.query.core.provider.push.PushAtomFeedEntry;
import com.vmware.vim.sms.domain.policy.CapabilityProfileAssociation;
import com.vmware.vim.sms.domain.policy.StorageCapabilityAssociation;
import com.vmware.vim.sms.domain.storage.StorageCapability;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class VasaDocuments {

   private static final String PRODUCT = "SMS";
   private static final String VASA_NS = "http://com.vmware.vim.vasa/3.0/xsd";
   private static final String QS_NS = "urn:vmware:queryservice";
   private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

   private final VasaProviderData _provider;
   private final DocumentBuilder _builder;
   private final Calendar _time = Calendar.getInstance();
   private final List<PushAtomFeedEntry> _entries = new ArrayList<PushAtomFeedEntry>();

   private VasaDocuments(VasaProviderData provider) throws Exception {
      _provider = provider;
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      _builder = factory.newDocumentBuilder();
   }

   /** Replaces the provider's documents with those of its data. */
   static void publish(VasaProviderData provider) throws Exception {
      VasaDocuments docs = new VasaDocuments(provider);
      docs.entity("VasaProviderInfo", provider.getId(), "uid", provider.getId(),
            "url", provider.getUrl(), "namespace", provider.getNamespace());
      for (StorageCapability c : provider.getStorageCapabilities()) {
         docs.entity("StorageCapability", c.getUniqueIdentifier(),
               "uniqueIdentifier", c.getUniqueIdentifier(), "capabilityName",
               c.getCapabilityName(), "capabilityDetail", c.getCapabilityDetail());
      }
      for (StorageCapabilityAssociation a : provider.getStorageCapabilityAssociations()) {
         docs.entity("StorageCapabilityAssociation", a.getStorageId() + "_" + a.getCapabilityId(),
               "storageId", a.getStorageId(), "capabilityId", a.getCapabilityId());
      }
      for (CapabilityProfileAssociation a : provider.getCapabilityProfileAssociations()) {
         docs.entity("CapabilityProfileAssociation", a.getStorageId() + "_" + a.getProfileId(),
               "storageId", a.getStorageId(), "profileId", a.getProfileId());
      }
      docs.dataObjects("CapabilitySchema", "capabilitySchema");
      docs.dataObjects("CapabilityProfile", "capabilityProfile");
      docs.dataObjects("DefaultCapabilityProfile", "defaultCapabilityProfile");

      remove(provider.getId());
      ProviderConfiguration config = new ProviderConfigurationImpl();
      config.setProduct(PRODUCT);
      config.setProviderKind("atom_post");
      config.setProviderUuid(provider.getId());
      QueryService.getInstance().registerProvider(config);
      QueryService.getInstance().postFeed(FeedFactory.createPushAtomFeed(docs._time,
            provider.getId(), docs._entries.iterator()));
   }

   /** Drops the provider and its documents, if it has any. */
   static void remove(String providerId) throws Exception {
      QueryService service = QueryService.getInstance();
      if (service.getProvider(providerId) != null) {
         service.unregisterProvider(providerId);
      }
   }

   /** A document whose return holds the given name and value pairs as elements. */
   private void entity(String type, String id, String... fields) throws Exception {
      Document doc = _builder.newDocument();
      Element value = doc.createElementNS(VASA_NS, "return");
      for (int i = 0; i < fields.length; i += 2) {
         if (fields[i + 1] != null) {
            value.appendChild(doc.createElementNS(VASA_NS, fields[i]))
                  .setTextContent(fields[i + 1]);
         }
      }
      add(doc, type, id, value);
   }

   /** A document for each data object held in the data file's elements of the given name. */
   private void dataObjects(String type, String elementName) throws Exception {
      int n = 0;
      for (Element e : _provider.dataObjectElements(elementName)) {
         Document doc = _builder.newDocument();
         Element value = (Element) doc.renameNode(doc.importNode(e, true), VASA_NS, "return");
         add(doc, type, String.valueOf(++n), value);
      }
   }

   private void add(Document doc, String type, String id, Element value) throws Exception {
      String qsId = "urn:" + _provider.getNamespace() + ":" + type + ":" + id + ":"
            + _provider.getId();
      Element root = doc.createElementNS(_provider.getNamespace(), type);
      root.setAttributeNS(XMLNS_NS, "xmlns:qs", QS_NS);
      root.setAttributeNS(QS_NS, "qs:id", qsId);
      root.appendChild(value);
      doc.appendChild(root);
      _entries.add(FeedFactory.createPushAtomFeedEntry(new URI(qsId), _time, ChangeType.CREATE,
            null, doc));
   }
}

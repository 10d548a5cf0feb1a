/*
 * Stand-in for vCenter's (vpxd's) and its tag service's providers of the query service: the VC
 * stand-in's inventory as query-service documents, posted to the in-process query service
 * (com.vmware.vim.query.client.impl.QueryService) whenever the inventory changes, as CREATE,
 * EDIT and DELETE entries of the documents that differ from those posted last.
 *
 * Provider <VC uuid>, product "vpx" (namespace urn:vim25, qs = urn:vmware:queryservice, xlink,
 * xsi; references are elements <x type="Type" xlink:href="qs id">id</x>):
 *   <Datastore qs:id="urn:vmomi:Datastore:<id>:<vc uuid>">
 *     <name/> <summary><name/><url/><type/><capacity/><freeSpace/></summary>
 *     <storageId/>...   (the storage ids of its backing, as SMS's VASA providers name them)
 *     <host><key .../></host>...   <vm .../>...   (VMs whose home or a disk is on it)
 *   <StoragePod qs:id="urn:vmomi:StoragePod:..."> <name/> <childEntity .../>...
 *   <VirtualMachine qs:id="urn:vmomi:VirtualMachine:...">
 *     <name/> <summary><config><name/><vmPathName/><instanceUuid/></config></summary>
 *     <config><instanceUuid/><vmStorageObjectId/> (the backing object id of its home)
 *       <hardware><device xsi:type="VirtualDisk"><key/>
 *       <backing><fileName/><datastore .../><uuid/></backing></device>...</hardware></config>
 *     <datastore .../>...
 * Provider "default-scope", product "default-scope" (namespace urn:inventoryservice), one per
 * attached tag:
 *   <TagAssociation qs:id="urn:vmomi:TagAssociation:<object uri>_<tag uri>:<vc uuid>">
 *     (the URIs with ':' written as '.'; the tag URI is urn:vmomi:Tag:<id>:<vc uuid>)
 *     <objectType/> <object xlink:href="object uri"/> <tag xlink:href="tag uri"/>
 *     <tagName/> <categoryName/>
 */
package com.vmware.vim.storage.common.vc.server;

import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.vmware.vim.binding.impl.dataservice.provider.ProviderConfigurationImpl;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.query.client.impl.QueryService;
import com.vmware.vim.query.client.provider.impl.FeedFactory;
import com.vmware.vim.query.core.provider.AtomFeedEntry.ChangeType;
import com.vmware.vim.query.core.provider.push.PushAtomFeedEntry;

final class VcDocuments {

   static final String TAG_PROVIDER = "default-scope";

   private static final String VIM_NS = "urn:vim25";
   private static final String IS_NS = "urn:inventoryservice";
   private static final String QS_NS = "urn:vmware:queryservice";
   private static final String XLINK_NS = "http://www.w3.org/1999/xlink";
   private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
   private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
   private static final String PROVIDER_KIND = "atom_post";

   private static final Logger _log = LoggerFactory.getLogger(VcDocuments.class);

   private final DocumentBuilder _builder;
   private final Map<String, String> _postedVpx = new LinkedHashMap<>();
   private final Map<String, String> _postedTags = new LinkedHashMap<>();

   VcDocuments() {
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         _builder = factory.newDocumentBuilder();
      } catch (ParserConfigurationException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Posts the documents of the inventory that changed since the last post. */
   void publish(Inventory inv) {
      Map<String, Document> vpx = new LinkedHashMap<>();
      for (Inventory.Ds ds : inv.datastores.values()) {
         vpx.put(inv.objectUri("Datastore", ds.id), datastore(inv, ds));
      }
      for (Inventory.Pod pod : inv.pods.values()) {
         vpx.put(inv.objectUri("StoragePod", pod.id), pod(inv, pod));
      }
      for (Inventory.Vm vm : inv.vms.values()) {
         vpx.put(inv.objectUri("VirtualMachine", vm.id), vm(inv, vm));
      }
      post(inv.uuid, "vpx", vpx, _postedVpx);

      Map<String, Document> tags = new LinkedHashMap<>();
      for (Inventory.Attachment a : inv.attachments) {
         Inventory.Tag tag = inv.tags.get(a.tag());
         if (tag != null) {
            String tagUri = inv.objectUri("Tag", tag.id);
            String id = "urn:vmomi:TagAssociation:" + a.object().replace(':', '.') + "_"
                  + tagUri.replace(':', '.') + ":" + inv.uuid;
            tags.put(id, tagAssociation(inv, id, a, tag, tagUri));
         }
      }
      post(TAG_PROVIDER, TAG_PROVIDER, tags, _postedTags);
   }

   private Document datastore(Inventory inv, Inventory.Ds ds) {
      Document doc = document(VIM_NS, "Datastore", inv.objectUri("Datastore", ds.id));
      Element root = doc.getDocumentElement();
      text(root, VIM_NS, "name", ds.name);
      Element summary = child(root, VIM_NS, "summary");
      text(summary, VIM_NS, "name", ds.name);
      text(summary, VIM_NS, "url", ds.url);
      text(summary, VIM_NS, "type", ds.type);
      text(summary, VIM_NS, "capacity", String.valueOf(ds.capacity));
      text(summary, VIM_NS, "freeSpace", String.valueOf(ds.freeSpace));
      for (String storageId : ds.storageIds) {
         text(root, VIM_NS, "storageId", storageId);
      }
      for (String host : ds.hosts) {
         reference(child(root, VIM_NS, "host"), "key", inv, "HostSystem", host);
      }
      for (Inventory.Vm vm : inv.vmsOn(ds.id)) {
         reference(root, "vm", inv, "VirtualMachine", vm.id);
      }
      return doc;
   }

   private Document pod(Inventory inv, Inventory.Pod pod) {
      Document doc = document(VIM_NS, "StoragePod", inv.objectUri("StoragePod", pod.id));
      Element root = doc.getDocumentElement();
      text(root, VIM_NS, "name", pod.name);
      for (String ds : pod.datastores) {
         reference(root, "childEntity", inv, "Datastore", ds);
      }
      return doc;
   }

   private Document vm(Inventory inv, Inventory.Vm vm) {
      Document doc = document(VIM_NS, "VirtualMachine", inv.objectUri("VirtualMachine", vm.id));
      Element root = doc.getDocumentElement();
      text(root, VIM_NS, "name", vm.name);
      Element summaryConfig = child(child(root, VIM_NS, "summary"), VIM_NS, "config");
      text(summaryConfig, VIM_NS, "name", vm.name);
      text(summaryConfig, VIM_NS, "vmPathName", inv.vmPathName(vm));
      text(summaryConfig, VIM_NS, "instanceUuid", vm.instanceUuid);
      Element config = child(root, VIM_NS, "config");
      text(config, VIM_NS, "instanceUuid", vm.instanceUuid);
      text(config, VIM_NS, "vmStorageObjectId", vm.homeUuid);
      Element hardware = child(config, VIM_NS, "hardware");
      List<String> datastores = new ArrayList<>();
      if (vm.homeDatastore != null) {
         datastores.add(vm.homeDatastore);
      }
      int n = 0;
      for (Inventory.Disk disk : vm.disks.values()) {
         Element device = child(hardware, VIM_NS, "device");
         device.setAttributeNS(XSI_NS, "xsi:type", "VirtualDisk");
         text(device, VIM_NS, "key", String.valueOf(disk.key));
         Element backing = child(device, VIM_NS, "backing");
         Inventory.Ds ds = inv.datastores.get(disk.datastore);
         text(backing, VIM_NS, "fileName", "[" + ds.name + "] " + vm.name + "/" + vm.name
               + (n == 0 ? "" : "_" + n) + ".vmdk");
         reference(backing, "datastore", inv, "Datastore", disk.datastore);
         text(backing, VIM_NS, "uuid", disk.uuid);
         if (!datastores.contains(disk.datastore)) {
            datastores.add(disk.datastore);
         }
         n++;
      }
      for (String ds : datastores) {
         reference(root, "datastore", inv, "Datastore", ds);
      }
      return doc;
   }

   private Document tagAssociation(Inventory inv, String id, Inventory.Attachment a,
         Inventory.Tag tag, String tagUri) {
      Document doc = document(IS_NS, "TagAssociation", id);
      Element root = doc.getDocumentElement();
      String[] parts = a.object().split(":");
      if (parts.length == 5) {
         text(root, IS_NS, "objectType", parts[2]);
      }
      child(root, IS_NS, "object").setAttributeNS(XLINK_NS, "xlink:href", a.object());
      child(root, IS_NS, "tag").setAttributeNS(XLINK_NS, "xlink:href", tagUri);
      text(root, IS_NS, "tagName", tag.name);
      Inventory.Category category = inv.categories.get(tag.category);
      text(root, IS_NS, "categoryName", category == null ? null : category.name);
      return doc;
   }

   private Document document(String ns, String type, String qsId) {
      Document doc = _builder.newDocument();
      Element root = doc.createElementNS(ns, type);
      root.setAttributeNS(XMLNS_NS, "xmlns:qs", QS_NS);
      root.setAttributeNS(XMLNS_NS, "xmlns:xlink", XLINK_NS);
      root.setAttributeNS(XMLNS_NS, "xmlns:xsi", XSI_NS);
      root.setAttributeNS(QS_NS, "qs:id", qsId);
      doc.appendChild(root);
      return doc;
   }

   private static Element child(Element parent, String ns, String name) {
      Element e = parent.getOwnerDocument().createElementNS(ns, name);
      parent.appendChild(e);
      return e;
   }

   private static void text(Element parent, String ns, String name, String value) {
      if (value != null) {
         child(parent, ns, name).setTextContent(value);
      }
   }

   private static void reference(Element parent, String name, Inventory inv, String type,
         String id) {
      Element e = child(parent, VIM_NS, name);
      e.setAttributeNS(null, "type", type);
      e.setAttributeNS(XLINK_NS, "xlink:href", inv.objectUri(type, id));
      e.setTextContent(id);
   }

   private void post(String provider, String product, Map<String, Document> docs,
         Map<String, String> posted) {
      QueryService service = QueryService.getInstance();
      try {
         if (service.getProvider(provider) == null) {
            ProviderConfiguration config = new ProviderConfigurationImpl();
            config.setProduct(product);
            config.setProviderUuid(provider);
            config.setProviderKind(PROVIDER_KIND);
            service.registerProvider(config);
         }
         Map<String, String> now = new LinkedHashMap<>();
         List<PushAtomFeedEntry> entries = new ArrayList<>();
         Calendar time = Calendar.getInstance();
         for (Map.Entry<String, Document> doc : docs.entrySet()) {
            String xml = serialize(doc.getValue());
            now.put(doc.getKey(), xml);
            String before = posted.get(doc.getKey());
            if (before == null || !before.equals(xml)) {
               entries.add(FeedFactory.createPushAtomFeedEntry(new URI(doc.getKey()), time,
                     before == null ? ChangeType.CREATE : ChangeType.EDIT, null, doc.getValue()));
            }
         }
         for (String id : posted.keySet()) {
            if (!now.containsKey(id)) {
               entries.add(FeedFactory.createPushAtomFeedEntry(new URI(id), time,
                     ChangeType.DELETE, null, null));
            }
         }
         if (!entries.isEmpty()) {
            service.postFeed(FeedFactory.createPushAtomFeed(time, provider, entries.iterator()));
         }
         posted.clear();
         posted.putAll(now);
      } catch (Exception e) {
         _log.error("The VC stand-in cannot post its documents to the query service"
               + " (provider {})", provider, e);
      }
   }

   private static String serialize(Document doc) throws TransformerException {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      transformer.transform(new DOMSource(doc), new StreamResult(out));
      return out.toString();
   }
}

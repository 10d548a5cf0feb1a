/*
 * Stand-in for vCenter's (vpxd's) inventory: what the VC stand-in (VcServer) knows, read from
 * its one data file, plus what the code wrote to it (tags, categories, attachments, proxy
 * endpoints). The data file is plain XML, read with the JDK:
 *
 *   <vcenter uuid="VC instance uuid" name="VC host name">
 *     <user name="..."/>                  who may sign in by SAML token (the token's subject)
 *     <extension key="..."/>              extensions that may sign in (VpxdConnection.connect)
 *     <cluster id="domain-c8">
 *       <host id="host-10" name="..."/>   hosts, in a cluster or at the top level
 *     </cluster>
 *     <host id="host-20" name="..."/>
 *     <datastore id="datastore-1" name="..." type="VMFS|NFS|vsan|VVOL|PMEM|..."
 *                url="ds:///vmfs/volumes/<container id>/" capacity="bytes" freeSpace="bytes"
 *                hosts="host ids that mount it" storageIds="storage ids of its backing"/>
 *     <storagePod id="group-p1" name="..." datastores="datastore ids"/>
 *     <vm id="vm-100" name="..." instanceUuid="..." homeDatastore="datastore id"
 *         homeUuid="backing object id of the VM home">
 *       <disk key="2000" datastore="datastore id" uuid="backing object id"
 *             chain="backing object ids of its snapshots" fcd="first-class disk id"
 *             ioFilters="IO filter (VIB) ids"/>
 *     </vm>
 *     <fcd id="uuid" datastore="datastore id" uuid="backing object id"
 *          chain="..." ioFilters="..."/>
 *     <category id="..." name="..." description="..." cardinality="single|multiple"
 *               types="object types its tags may be attached to (none: any)"/>
 *     <tag id="..." category="category id" name="..." description="..."/>
 *     <attach tag="tag id" type="Datastore" id="datastore-1"/>   a tag on an object
 *   </vcenter>
 *
 * Lists in attributes are separated by white space; every attribute but the ids is optional.
 */
package com.vmware.vim.storage.common.vc.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.vmware.vim.binding.vim.ProxyService;

final class Inventory {

   static final String URL_PREFIX = "ds:///vmfs/volumes/";

   String uuid;
   String name;
   final Set<String> users = new LinkedHashSet<>();
   final Set<String> extensions = new LinkedHashSet<>();
   final Map<String, Cluster> clusters = new LinkedHashMap<>();
   final Map<String, Host> hosts = new LinkedHashMap<>();
   final Map<String, Ds> datastores = new LinkedHashMap<>();
   final Map<String, Pod> pods = new LinkedHashMap<>();
   final Map<String, Vm> vms = new LinkedHashMap<>();
   final Map<String, Fcd> fcds = new LinkedHashMap<>();
   final Map<String, Category> categories = new LinkedHashMap<>();
   final Map<String, Tag> tags = new LinkedHashMap<>();
   /** Tag attachments: tag id and the URI of the object. */
   final Set<Attachment> attachments = new LinkedHashSet<>();
   /** Endpoints of the reverse proxy, by server namespace (written by the code only). */
   final Map<String, ProxyService.EndpointSpec> endpoints = new LinkedHashMap<>();

   static final class Cluster {
      String id;
      final List<String> hosts = new ArrayList<>();
   }

   static final class Host {
      String id;
      String name;
   }

   static final class Ds {
      String id;
      String name;
      String type;
      String url;
      long capacity;
      long freeSpace;
      List<String> hosts;
      List<String> storageIds;

      /** @return the part of the URL after ds:///vmfs/volumes/, without the closing slash */
      String containerId() {
         if (url == null || !url.startsWith(URL_PREFIX)) {
            return null;
         }
         String id = url.substring(URL_PREFIX.length());
         return id.endsWith("/") ? id.substring(0, id.length() - 1) : id;
      }

      /** @return whether the container id is this datastore's, whole or after its prefix */
      boolean hasContainer(String containerId) {
         String own = containerId();
         if (own == null || containerId == null) {
            return false;
         }
         return own.equalsIgnoreCase(containerId)
               || own.substring(own.lastIndexOf(':') + 1).equalsIgnoreCase(containerId);
      }
   }

   static final class Pod {
      String id;
      String name;
      List<String> datastores;
   }

   static final class Vm {
      String id;
      String name;
      String instanceUuid;
      String homeDatastore;
      String homeUuid;
      final Map<Integer, Disk> disks = new LinkedHashMap<>();
   }

   static final class Disk {
      int key;
      String datastore;
      String uuid;
      List<String> chain;
      String fcd;
      List<String> ioFilters;
   }

   static final class Fcd {
      String id;
      String datastore;
      String uuid;
      List<String> chain;
      List<String> ioFilters;
   }

   static final class Category {
      String id;
      String name;
      String description;
      String cardinality;
      List<String> types;
   }

   static final class Tag {
      String id;
      String category;
      String name;
      String description;
   }

   record Attachment(String tag, String object) {
   }

   // ---- derived facts ----

   /** @return the URI by which tags name an object of this VC */
   String objectUri(String type, String id) {
      return "urn:vmomi:" + type + ":" + id + ":" + uuid;
   }

   /** @return the VMs whose home or one of whose disks is on the datastore */
   List<Vm> vmsOn(String datastoreId) {
      List<Vm> result = new ArrayList<>();
      for (Vm vm : vms.values()) {
         boolean on = datastoreId.equals(vm.homeDatastore);
         for (Disk disk : vm.disks.values()) {
            on |= datastoreId.equals(disk.datastore);
         }
         if (on) {
            result.add(vm);
         }
      }
      return result;
   }

   /** @return the VM's configuration file path, "[datastore name] vm/vm.vmx" */
   String vmPathName(Vm vm) {
      Ds home = datastores.get(vm.homeDatastore);
      return home == null ? null : "[" + home.name + "] " + vm.name + "/" + vm.name + ".vmx";
   }

   /** @return the disk of the VM, or null */
   Disk disk(String vmId, String diskKey) {
      Vm vm = vms.get(vmId);
      if (vm == null || diskKey == null) {
         return null;
      }
      try {
         return vm.disks.get(Integer.valueOf(diskKey.trim()));
      } catch (NumberFormatException e) {
         return null;
      }
   }

   // ---- reading ----

   static Inventory read(InputStream in) throws IOException {
      Element root;
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         root = factory.newDocumentBuilder().parse(in).getDocumentElement();
      } catch (ParserConfigurationException | SAXException e) {
         throw new IOException("The VC inventory is not well-formed XML: " + e.getMessage(), e);
      }
      if (!"vcenter".equals(root.getTagName())) {
         throw new IOException("The VC inventory's root element must be <vcenter>, not <"
               + root.getTagName() + ">");
      }
      Inventory inv = new Inventory();
      inv.uuid = required(root, "uuid");
      inv.name = required(root, "name");
      for (Element e : children(root)) {
         switch (e.getTagName()) {
            case "user":
               inv.users.add(required(e, "name"));
               break;
            case "extension":
               inv.extensions.add(required(e, "key"));
               break;
            case "cluster":
               Cluster cluster = new Cluster();
               cluster.id = required(e, "id");
               for (Element h : children(e)) {
                  inv.addHost(h);
                  cluster.hosts.add(h.getAttribute("id"));
               }
               put(inv.clusters, cluster.id, cluster, e);
               break;
            case "host":
               inv.addHost(e);
               break;
            case "datastore":
               Ds ds = new Ds();
               ds.id = required(e, "id");
               ds.name = e.getAttribute("name");
               ds.type = e.getAttribute("type");
               ds.url = optional(e, "url");
               ds.capacity = number(e, "capacity");
               ds.freeSpace = number(e, "freeSpace");
               ds.hosts = list(e, "hosts");
               ds.storageIds = list(e, "storageIds");
               put(inv.datastores, ds.id, ds, e);
               break;
            case "storagePod":
               Pod pod = new Pod();
               pod.id = required(e, "id");
               pod.name = e.getAttribute("name");
               pod.datastores = list(e, "datastores");
               put(inv.pods, pod.id, pod, e);
               break;
            case "vm":
               Vm vm = new Vm();
               vm.id = required(e, "id");
               vm.name = e.getAttribute("name");
               vm.instanceUuid = optional(e, "instanceUuid");
               vm.homeDatastore = optional(e, "homeDatastore");
               vm.homeUuid = optional(e, "homeUuid");
               for (Element d : children(e)) {
                  Disk disk = new Disk();
                  disk.key = (int) number(d, "key");
                  disk.datastore = required(d, "datastore");
                  disk.uuid = optional(d, "uuid");
                  disk.chain = list(d, "chain");
                  disk.fcd = optional(d, "fcd");
                  disk.ioFilters = list(d, "ioFilters");
                  put(vm.disks, disk.key, disk, d);
               }
               put(inv.vms, vm.id, vm, e);
               break;
            case "fcd":
               Fcd fcd = new Fcd();
               fcd.id = required(e, "id");
               fcd.datastore = required(e, "datastore");
               fcd.uuid = optional(e, "uuid");
               fcd.chain = list(e, "chain");
               fcd.ioFilters = list(e, "ioFilters");
               put(inv.fcds, fcd.id, fcd, e);
               break;
            case "category":
               Category category = new Category();
               category.id = required(e, "id");
               category.name = required(e, "name");
               category.description = optional(e, "description");
               category.cardinality = optional(e, "cardinality");
               category.types = list(e, "types");
               put(inv.categories, category.id, category, e);
               break;
            case "tag":
               Tag tag = new Tag();
               tag.id = required(e, "id");
               tag.category = required(e, "category");
               tag.name = required(e, "name");
               tag.description = optional(e, "description");
               put(inv.tags, tag.id, tag, e);
               break;
            case "attach":
               inv.attachments.add(new Attachment(required(e, "tag"),
                     inv.objectUri(required(e, "type"), required(e, "id"))));
               break;
            default:
               throw new IOException("Unknown element <" + e.getTagName() + "> in the VC inventory");
         }
      }
      inv.check();
      return inv;
   }

   private void addHost(Element e) throws IOException {
      if (!"host".equals(e.getTagName())) {
         throw new IOException("A <cluster> holds <host> elements only, not <" + e.getTagName()
               + ">");
      }
      Host host = new Host();
      host.id = required(e, "id");
      host.name = e.getAttribute("name");
      put(hosts, host.id, host, e);
   }

   /** Checks that every id named refers to an object of the inventory. */
   private void check() throws IOException {
      for (Cluster c : clusters.values()) {
         refs("cluster " + c.id, c.hosts, hosts);
      }
      for (Ds ds : datastores.values()) {
         refs("datastore " + ds.id, ds.hosts, hosts);
      }
      for (Pod pod : pods.values()) {
         refs("storage pod " + pod.id, pod.datastores, datastores);
      }
      for (Vm vm : vms.values()) {
         if (vm.homeDatastore != null) {
            refs("vm " + vm.id, List.of(vm.homeDatastore), datastores);
         }
         for (Disk disk : vm.disks.values()) {
            refs("disk " + vm.id + ":" + disk.key, List.of(disk.datastore), datastores);
            if (disk.fcd != null) {
               refs("disk " + vm.id + ":" + disk.key, List.of(disk.fcd), fcds);
            }
         }
      }
      for (Fcd fcd : fcds.values()) {
         refs("fcd " + fcd.id, List.of(fcd.datastore), datastores);
      }
      for (Tag tag : tags.values()) {
         refs("tag " + tag.id, List.of(tag.category), categories);
      }
      for (Attachment a : attachments) {
         refs("attachment of " + a.object(), List.of(a.tag()), tags);
      }
   }

   private static void refs(String what, List<String> ids, Map<String, ?> known)
         throws IOException {
      for (String id : ids) {
         if (!known.containsKey(id)) {
            throw new IOException("The VC inventory's " + what + " names " + id
                  + ", which it does not hold");
         }
      }
   }

   private static <K, V> void put(Map<K, V> map, K key, V value, Element e) throws IOException {
      if (map.put(key, value) != null) {
         throw new IOException("The VC inventory holds two <" + e.getTagName() + "> of id "
               + key);
      }
   }

   private static List<Element> children(Element parent) {
      List<Element> result = new ArrayList<>();
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (n.getNodeType() == Node.ELEMENT_NODE) {
            result.add((Element) n);
         }
      }
      return result;
   }

   private static String required(Element e, String attribute) throws IOException {
      String value = e.getAttribute(attribute).trim();
      if (value.isEmpty()) {
         throw new IOException("<" + e.getTagName() + "> of the VC inventory needs attribute "
               + attribute);
      }
      return value;
   }

   private static String optional(Element e, String attribute) {
      String value = e.getAttribute(attribute).trim();
      return value.isEmpty() ? null : value;
   }

   private static long number(Element e, String attribute) throws IOException {
      String value = e.getAttribute(attribute).trim();
      if (value.isEmpty()) {
         return 0;
      }
      try {
         return Long.parseLong(value);
      } catch (NumberFormatException ex) {
         throw new IOException("<" + e.getTagName() + "> of the VC inventory: " + attribute
               + " is no number: " + value);
      }
   }

   private static List<String> list(Element e, String attribute) {
      String value = e.getAttribute(attribute).trim();
      return value.isEmpty() ? Collections.emptyList() : Arrays.asList(value.split("\\s+"));
   }
}

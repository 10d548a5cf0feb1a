/*
 * Stand-in for vCenter's server (vpxd), run in process: it holds the inventory (Inventory) read
 * from one data file, signs clients in, serves the managed objects of VcStubs and the queries of
 * VcQueryImpl from the inventory, keeps what the code writes, and feeds its documents to the
 * in-process query service.
 *
 * - The data file is named by the system property vc.inventory (format: see Inventory). It is
 *   read on first use and read again whenever its modification time or size changes (checked on
 *   every call and once a second), so a run can add or delete VMs, datastores, tags, ... while
 *   the program runs. A file that cannot be read is reported and the last good inventory kept.
 * - What the code writes to vCenter (categories and tags created or deleted, tags attached and
 *   detached, reverse-proxy endpoints) changes the inventory in memory and is applied again on
 *   top of every new reading of the file; it lasts as long as the process. Everything written
 *   (also events posted, IO filter policies pushed, VMs reconfigured, vSAN objects
 *   reconfigured) is recorded, in order, in the record file: the system property vc.record, by
 *   default the data file's name with ".record.xml" for ".xml", rewritten on every write as
 *   <vcRecord vcenter="uuid"> holding one element per write (data objects in the project's plain
 *   XML form).
 * - Sign-in: a SAML token is taken when it is current and its subject is a <user> of the
 *   inventory; an extension when its key is an <extension> of the inventory. Calls of a client
 *   that is not signed in (or has logged out) fail with SecurityError.
 * - SMS (a vCenter service, in process) finds a VM by its instance uuid and a virtual disk by its
 *   backing object id (findEntity).
 * - The query service gets two providers of this VC: the VC's uuid (product "vpx", documents
 *   VirtualMachine, Datastore and StoragePod in namespace urn:vim25, ids
 *   urn:vmomi:Type:id:vcuuid) and "default-scope" (product "default-scope", documents
 *   TagAssociation in namespace urn:inventoryservice, one per attached tag). See VcDocuments.
 */
package com.vmware.vim.storage.common.vc.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.ServerObjectRef.ObjectType;
import com.vmware.vim.binding.vim.version.version1;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.storage.common.fault.VcInventoryListenerException;
import com.vmware.vim.storage.common.vc.VcInventoryListener;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.soap.Marshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;

public final class VcServer {

   /** System property naming the inventory's data file. */
   private static final String INVENTORY_PROPERTY = "vc.inventory";
   /** System property naming the record file (default: next to the data file). */
   private static final String RECORD_PROPERTY = "vc.record";

   private static final Logger _log = LoggerFactory.getLogger(VcServer.class);
   private static final long WATCH_MILLIS = 1000;
   private static final String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

   private static VcServer _instance;

   private final Path _file;
   private final Path _recordFile;

   private Inventory _inv;
   private FileTime _modified;
   private long _size;

   /** The code's writes that change the inventory, applied again on each new reading. */
   private final List<Mutation> _journal = new ArrayList<>();
   /** Every write, as XML, in order. */
   private final List<String> _record = new ArrayList<>();
   private final Map<String, Integer> _counters = new HashMap<>();

   /** Tag association changes: the object's URI and the change's generation. */
   private final List<Object[]> _assocChanges = new ArrayList<>();
   private long _generation;

   private final Map<VcInventoryListener, Listening> _listeners = new LinkedHashMap<>();
   private final List<Runnable> _pending = new ArrayList<>();

   private final Set<Client> _sessions = Collections.newSetFromMap(new IdentityHashMap<>());

   private final VcDocuments _documents = new VcDocuments();

   /** A write of the code that changes the inventory. */
   interface Mutation {
      void apply(Inventory inv) throws MethodFault;
   }

   private static final class Listening {
      final List<String> types;
      final List<String> properties;

      Listening(List<String> types, List<String> properties) {
         this.types = types;
         this.properties = properties;
      }
   }

   private VcServer(Path file, Path recordFile) {
      _file = file;
      _recordFile = recordFile;
   }

   /**
    * @return the VC of the process, its inventory read from the file that vc.inventory names
    * @throws IllegalStateException when the property is not set or the file cannot be read
    */
   public static synchronized VcServer get() {
      if (_instance == null) {
         String path = System.getProperty(INVENTORY_PROPERTY);
         if (path == null || path.trim().isEmpty()) {
            throw new IllegalStateException("The VC stand-in has no inventory: set the system"
                  + " property " + INVENTORY_PROPERTY + " to its data file (a sample ships as"
                  + " stubs/src/main/resources/vc-inventory.xml)");
         }
         Path file = Paths.get(path.trim()).toAbsolutePath();
         String record = System.getProperty(RECORD_PROPERTY);
         Path recordFile;
         if (record != null && !record.trim().isEmpty()) {
            recordFile = Paths.get(record.trim()).toAbsolutePath();
         } else {
            String name = file.getFileName().toString();
            name = name.endsWith(".xml") ? name.substring(0, name.length() - 4) : name;
            recordFile = file.resolveSibling(name + ".record.xml");
         }
         VcServer server = new VcServer(file, recordFile);
         synchronized (server) {
            server.refresh();
            server.writeRecord();
         }
         server.watch();
         _log.info("VC stand-in {} serves the inventory {} (record: {})", server._inv.uuid,
               file, recordFile);
         _instance = server;
      }
      return _instance;
   }

   // ---- reading the inventory ----

   /**
    * Runs the function on the current inventory (read again first if the file changed).
    */
   <R> R query(Function<Inventory, R> function) {
      R result;
      List<Runnable> notes;
      synchronized (this) {
         refresh();
         result = function.apply(_inv);
         notes = takePending();
      }
      notes.forEach(Runnable::run);
      return result;
   }

   /**
    * Applies a write of the code to the inventory, keeps it for later readings of the file and
    * records it. A write that fails (throws) changes and records nothing.
    */
   void apply(Mutation mutation, String record) throws MethodFault {
      List<Runnable> notes;
      synchronized (this) {
         refresh();
         Set<Inventory.Attachment> before = new LinkedHashSet<>(_inv.attachments);
         mutation.apply(_inv);
         _journal.add(mutation);
         _record.add(record);
         writeRecord();
         tagChanges(before, _inv.attachments);
         _documents.publish(_inv);
         notes = takePending();
      }
      notes.forEach(Runnable::run);
   }

   /** Records a write of the code that does not change the inventory. */
   synchronized void record(String record) {
      _record.add(record);
      writeRecord();
   }

   /** @return a new id of that prefix, one that the inventory does not hold */
   synchronized String newId(String prefix, Map<String, ?> taken) {
      String id;
      do {
         int n = _counters.merge(prefix, 1, Integer::sum);
         id = prefix + n;
      } while (taken != null && taken.containsKey(id));
      return id;
   }

   /** @return the VC's instance uuid */
   public String getUuid() {
      return query(inv -> inv.uuid);
   }

   /**
    * @return the VM of that instance uuid, or the virtual disk of that backing object id, as PBM
    *         names it (virtualMachine vm-1, virtualDiskId vm-1:2000); null for none
    */
   public ServerObjectRef findEntity(String uuid) {
      return query(inv -> {
         for (Inventory.Vm vm : inv.vms.values()) {
            if (uuid != null && uuid.equals(vm.instanceUuid)) {
               return new ServerObjectRef(ObjectType.virtualMachine.name(), vm.id, inv.uuid);
            }
            for (Inventory.Disk disk : vm.disks.values()) {
               if (uuid != null && uuid.equals(disk.uuid)) {
                  return new ServerObjectRef(ObjectType.virtualDiskId.name(),
                        vm.id + ":" + disk.key, inv.uuid);
               }
            }
         }
         return null;
      });
   }

   private void refresh() {
      FileTime modified;
      long size;
      try {
         modified = Files.getLastModifiedTime(_file);
         size = Files.size(_file);
      } catch (IOException e) {
         if (_inv == null) {
            throw new IllegalStateException("Cannot read the VC inventory " + _file, e);
         }
         return;
      }
      if (_inv != null && modified.equals(_modified) && size == _size) {
         return;
      }
      _modified = modified;
      _size = size;
      Inventory fresh;
      try (InputStream in = Files.newInputStream(_file)) {
         fresh = Inventory.read(in);
      } catch (IOException e) {
         if (_inv == null) {
            throw new IllegalStateException("Cannot read the VC inventory " + _file + ": "
                  + e.getMessage(), e);
         }
         _log.error("The VC inventory {} cannot be read; the last one read stays: {}", _file,
               e.getMessage());
         return;
      }
      if (_inv != null && !_inv.uuid.equals(fresh.uuid)) {
         _log.error("The VC inventory {} names another VC ({}, not {}); it is not taken", _file,
               fresh.uuid, _inv.uuid);
         return;
      }
      for (Mutation mutation : _journal) {
         try {
            mutation.apply(fresh);
         } catch (RuntimeException | MethodFault e) {
            _log.info("A write to the VC no longer applies to the inventory read again: {}",
                  e.toString());
         }
      }
      Inventory old = _inv;
      _inv = fresh;
      if (old != null) {
         _log.info("The VC inventory {} was read again", _file);
         listenerChanges(old, fresh);
      }
      tagChanges(old == null ? Collections.emptySet() : old.attachments, fresh.attachments);
      _documents.publish(fresh);
   }

   private void watch() {
      Thread watcher = new Thread(() -> {
         while (true) {
            try {
               Thread.sleep(WATCH_MILLIS);
               query(inv -> null);
            } catch (InterruptedException e) {
               return;
            } catch (RuntimeException e) {
               _log.warn("Watching the VC inventory failed", e);
            }
         }
      }, "vc-inventory-watcher");
      watcher.setDaemon(true);
      watcher.start();
   }

   private List<Runnable> takePending() {
      if (_pending.isEmpty()) {
         return Collections.emptyList();
      }
      List<Runnable> notes = new ArrayList<>(_pending);
      _pending.clear();
      return notes;
   }

   // ---- tag association changes ----

   private void tagChanges(Set<Inventory.Attachment> before, Set<Inventory.Attachment> after) {
      for (Inventory.Attachment a : after) {
         if (!before.contains(a)) {
            _assocChanges.add(new Object[] { a.object(), ++_generation });
         }
      }
      for (Inventory.Attachment a : before) {
         if (!after.contains(a)) {
            _assocChanges.add(new Object[] { a.object(), ++_generation });
         }
      }
   }

   /**
    * @return for each object of the type whose tags changed after the generation, its URI and
    *         the generation of its last change
    */
   synchronized Map<String, Long> tagChangesSince(String type, long generation) {
      refresh();
      Map<String, Long> result = new LinkedHashMap<>();
      for (Object[] change : _assocChanges) {
         String object = (String) change[0];
         long gen = (Long) change[1];
         String[] parts = object.split(":");
         if (gen > generation && parts.length == 5 && parts[2].equals(type)) {
            result.put(object, gen);
         }
      }
      return result;
   }

   // ---- sessions ----

   /**
    * Signs in the subject of a SAML token (see the class comment).
    *
    * @return a vmomi client of this VC, signed in
    * @throws SecurityError when the token is not taken
    */
   public Client loginByToken(String token) {
      // Only the NameID and the Conditions time window of the token are read. Its signature,
      // issuer and audience are not checked here, unlike vCenter, whose login by token takes only
      // tokens signed by its SSO issuer.
      String user;
      Instant notBefore = null;
      Instant notOnOrAfter = null;
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
         Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(token)));
         NodeList names = doc.getElementsByTagNameNS(SAML_NS, "NameID");
         user = names.getLength() == 0 ? null : names.item(0).getTextContent().trim();
         NodeList conditions = doc.getElementsByTagNameNS(SAML_NS, "Conditions");
         if (conditions.getLength() > 0) {
            Element c = (Element) conditions.item(0);
            if (!c.getAttribute("NotBefore").isEmpty()) {
               notBefore = Instant.parse(c.getAttribute("NotBefore"));
            }
            if (!c.getAttribute("NotOnOrAfter").isEmpty()) {
               notOnOrAfter = Instant.parse(c.getAttribute("NotOnOrAfter"));
            }
         }
      } catch (Exception e) {
         throw securityError("The SAML token cannot be read: " + e.getMessage());
      }
      Instant now = Instant.now();
      if (user == null || (notBefore != null && now.isBefore(notBefore))
            || (notOnOrAfter != null && !now.isBefore(notOnOrAfter))) {
         throw securityError("The SAML token has no subject or is not current");
      }
      String name = user;
      if (!query(inv -> inv.users.contains(name))) {
         throw securityError("User " + user + " may not sign in to the VC (no <user> of the"
               + " inventory)");
      }
      return signIn(URI.create("https://" + query(inv -> inv.name) + "/sdk"), "user " + user);
   }

   /**
    * Signs in an extension by its key (see the class comment).
    *
    * @return a vmomi client of this VC at the URL, signed in
    * @throws SecurityError when the key is not an extension of the VC
    */
   public Client loginExtension(URI sdkUrl, String key) {
      // Only the extension's key is checked here. vCenter also requires the extension to present
      // the certificate registered for it when it signs in.
      if (!query(inv -> inv.extensions.contains(key))) {
         throw securityError("Extension " + key + " is not registered with the VC (no"
               + " <extension> of the inventory)");
      }
      return signIn(sdkUrl, "extension " + key);
   }

   private Client signIn(URI url, String principal) {
      Client client = Client.Factory.createClient(url, version1.class, Runnable::run);
      synchronized (this) {
         _sessions.add(client);
      }
      _log.info("Signed in to the VC stand-in: {}", principal);
      return client;
   }

   /** @return whether the client is signed in (and has not logged out) */
   public synchronized boolean isSignedIn(Client client) {
      return _sessions.contains(client);
   }

   synchronized void logout(Client client) {
      _sessions.remove(client);
   }

   static SecurityError securityError(String message) {
      SecurityError fault = new SecurityError();
      fault.setMessage(message);
      return fault;
   }

   // ---- inventory listeners and properties ----

   /**
    * Starts telling the listener about objects of the types that enter, change (in the
    * properties, or in any property served when none are named) and leave the inventory.
    */
   public synchronized void startListener(List<String> types, List<String> properties,
         VcInventoryListener listener) throws VcInventoryListenerException {
      for (String type : types) {
         if (!"VirtualMachine".equals(type)) {
            throw new VcInventoryListenerException("The VC stand-in cannot watch objects of type "
                  + type);
         }
      }
      refresh();
      _listeners.put(listener, new Listening(new ArrayList<>(types),
            properties == null ? null : new ArrayList<>(properties)));
   }

   public synchronized void stopListener(VcInventoryListener listener) {
      _listeners.remove(listener);
   }

   /**
    * @return the served properties that the objects have, by object (the references given);
    *         objects that the inventory does not hold are left out
    */
   public Map<ManagedObjectReference, Map<String, Object>> getProperties(
         List<ManagedObjectReference> objects, List<String> properties) {
      return query(inv -> {
         Map<ManagedObjectReference, Map<String, Object>> result = new LinkedHashMap<>();
         for (ManagedObjectReference ref : objects) {
            Map<String, Object> values = ref == null ? null
                  : properties(inv, ref.getType(), ref.getValue(), properties);
            if (values != null) {
               result.put(ref, values);
            }
         }
         return result;
      });
   }

   private void listenerChanges(Inventory old, Inventory fresh) {
      for (Map.Entry<VcInventoryListener, Listening> e : _listeners.entrySet()) {
         VcInventoryListener listener = e.getKey();
         Listening listening = e.getValue();
         for (String type : listening.types) {
            List<String> properties = listening.properties != null ? listening.properties
                  : List.of("summary.config.vmPathName", "config.hardware.device");
            Map<String, Map<String, Object>> before = propertiesOfAll(old, type, properties);
            Map<String, Map<String, Object>> after = propertiesOfAll(fresh, type, properties);
            List<ManagedObjectReference> entered = new ArrayList<>();
            List<ManagedObjectReference> modified = new ArrayList<>();
            List<ManagedObjectReference> left = new ArrayList<>();
            Map<ManagedObjectReference, Map<String, Object>> enteredProps = new LinkedHashMap<>();
            Map<ManagedObjectReference, Map<String, Object>> modifiedProps = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> obj : after.entrySet()) {
               ManagedObjectReference ref = ref(fresh, type, obj.getKey());
               Map<String, Object> was = before.get(obj.getKey());
               if (was == null) {
                  entered.add(ref);
                  enteredProps.put(ref, obj.getValue());
               } else if (!sameProperties(was, obj.getValue())) {
                  modified.add(ref);
                  modifiedProps.put(ref, obj.getValue());
               }
            }
            for (String id : before.keySet()) {
               if (!after.containsKey(id)) {
                  left.add(ref(fresh, type, id));
               }
            }
            if (!entered.isEmpty()) {
               _pending.add(() -> listener.onEnter(entered, enteredProps));
            }
            if (!modified.isEmpty()) {
               _pending.add(() -> listener.onModify(modified, modifiedProps));
            }
            if (!left.isEmpty()) {
               _pending.add(() -> listener.onLeave(left));
            }
         }
      }
   }

   private static Map<String, Map<String, Object>> propertiesOfAll(Inventory inv, String type,
         List<String> properties) {
      Map<String, Map<String, Object>> result = new LinkedHashMap<>();
      for (String id : inv.vms.keySet()) {
         result.put(id, properties(inv, type, id, properties));
      }
      return result;
   }

   private static boolean sameProperties(Map<String, Object> a, Map<String, Object> b) {
      if (!a.keySet().equals(b.keySet())) {
         return false;
      }
      for (Map.Entry<String, Object> e : a.entrySet()) {
         if (!Objects.deepEquals(e.getValue(), b.get(e.getKey()))) {
            return false;
         }
      }
      return true;
   }

   /**
    * @return the properties of the object that it has, or null if the inventory holds no object
    *         of that type and id. Served: Datastore "name", "vm"; VirtualMachine
    *         "summary.config.vmPathName", "config.hardware.device".
    */
   static Map<String, Object> properties(Inventory inv, String type, String id,
         List<String> properties) {
      Map<String, Object> result = new LinkedHashMap<>();
      if ("Datastore".equals(type)) {
         Inventory.Ds ds = inv.datastores.get(id);
         if (ds == null) {
            return null;
         }
         for (String p : properties) {
            if ("name".equals(p)) {
               result.put(p, ds.name);
            } else if ("vm".equals(p)) {
               List<ManagedObjectReference> vms = new ArrayList<>();
               for (Inventory.Vm vm : inv.vmsOn(id)) {
                  vms.add(ref(inv, "VirtualMachine", vm.id));
               }
               result.put(p, vms.toArray(new ManagedObjectReference[0]));
            }
         }
      } else if ("VirtualMachine".equals(type)) {
         Inventory.Vm vm = inv.vms.get(id);
         if (vm == null) {
            return null;
         }
         for (String p : properties) {
            if ("summary.config.vmPathName".equals(p) && inv.vmPathName(vm) != null) {
               result.put(p, inv.vmPathName(vm));
            } else if ("config.hardware.device".equals(p)) {
               result.put(p, devices(inv, vm));
            }
         }
      } else {
         return null;
      }
      return result;
   }

   /** @return the VM's devices: its disks, each backed by a file on its datastore */
   static VirtualDevice[] devices(Inventory inv, Inventory.Vm vm) {
      List<VirtualDevice> devices = new ArrayList<>();
      for (Inventory.Disk disk : vm.disks.values()) {
         VirtualDisk device = new VirtualDisk();
         device.setKey(disk.key);
         VirtualDevice.FileBackingInfo backing = new VirtualDevice.FileBackingInfo();
         backing.setDatastore(ref(inv, "Datastore", disk.datastore));
         device.setBacking(backing);
         devices.add(device);
      }
      return devices.toArray(new VirtualDevice[0]);
   }

   /** @return a reference to an object of this VC */
   static ManagedObjectReference ref(Inventory inv, String type, String id) {
      return new ManagedObjectReference(type, id, inv.uuid);
   }

   // ---- the record ----

   /**
    * @param attributes names and values, alternately (null values are left out)
    * @param content text or vmodl data objects, written inside the element
    * @return one entry of the record, as XML
    */
   static String entry(String name, String[] attributes, Object... content) {
      StringWriter out = new StringWriter();
      try {
         XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
         w.writeStartElement(name);
         w.writeAttribute("time", Instant.now().toString());
         for (int i = 0; i + 1 < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
               w.writeAttribute(attributes[i], attributes[i + 1]);
            }
         }
         Marshaller marshaller = VmodlContext.getContext().createMarshaller(null);
         for (Object c : content) {
            if (c instanceof String) {
               w.writeCharacters((String) c);
            } else if (c != null) {
               marshaller.marshal(null, c, w);
            }
         }
         w.writeEndElement();
         w.close();
      } catch (XMLStreamException e) {
         throw new IllegalStateException("Cannot record " + name, e);
      }
      return out.toString();
   }

   private void writeRecord() {
      StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      xml.append("<vcRecord vcenter=\"").append(_inv.uuid).append("\">\n");
      for (String entry : _record) {
         xml.append("  ").append(entry).append('\n');
      }
      xml.append("</vcRecord>\n");
      try {
         Path tmp = _recordFile.resolveSibling(_recordFile.getFileName() + ".tmp");
         try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            w.write(xml.toString());
         }
         try {
            Files.move(tmp, _recordFile, StandardCopyOption.REPLACE_EXISTING,
                  StandardCopyOption.ATOMIC_MOVE);
         } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, _recordFile, StandardCopyOption.REPLACE_EXISTING);
         }
      } catch (IOException e) {
         _log.error("Cannot write the VC record {}", _recordFile, e);
      }
   }
}

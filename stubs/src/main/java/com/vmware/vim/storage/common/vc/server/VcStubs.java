/*
 * Stand-in for vCenter's (vpxd's) managed objects as a vmomi client sees them: a stub is a
 * java.lang.reflect.Proxy of the binding interface whose calls the VC stand-in (VcServer)
 * answers from its inventory. A method with a future as last parameter gets its result or fault
 * through the future; others return it or throw it. Calls of a client that is not signed in fail
 * with SecurityError; calls on an object that the inventory does not hold fail with
 * ManagedObjectNotFound.
 *
 * Served objects (reference value in brackets for the single ones): ServiceInstance
 * [ServiceInstance], SessionManager [SessionManager], ProxyService [ProxyService], EventManager
 * [EventManager], IoFilterManager [IoFilterManager], VStorageObjectManager
 * [VStorageObjectManager], TagManager [TagManager]; Datastore, HostSystem, VirtualMachine,
 * VsanInternalSystem [vsanInternalSystem-<host id>], Tag, Category by their ids.
 *
 * vSAN what-if (VsanInternalSystem.canProvisionObjects): a batch of objects can be provisioned
 * on the vSAN datastore that the host mounts when that datastore is mounted by at least
 * 2 * hostFailuresToTolerate + 1 hosts (unless satisfiability is ignored) and its free space
 * holds the batch's sizes times (hostFailuresToTolerate + 1); hostFailuresToTolerate is read
 * from the policy ("hostFailuresToTolerate" i<n>), 1 when the policy does not set it.
 */
package com.vmware.vim.storage.common.vc.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.fault.InvalidTagAssociationFault;
import com.vmware.vim.binding.dataservice.tagging.Category;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagAssociationInfo;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.dataservice.tagging.TaggingEntry;
import com.vmware.vim.binding.impl.dataservice.QNameImpl;
import com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;
import com.vmware.vim.binding.impl.vim.vslm.IDImpl;
import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.IoFilterManager;
import com.vmware.vim.binding.vim.ProxyService;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.InvalidEvent;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.VsanInternalSystem;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vim.vslm.vcenter.VStorageObjectManager;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;

public final class VcStubs {

   private static final Pattern FTT =
         Pattern.compile("\"hostFailuresToTolerate\"\\s+i(\\d+)");
   private static final String VSAN_SYSTEM = "vsanInternalSystem-";

   private interface Factory {
      Served create(VcServer server, Client client, ManagedObjectReference ref);
   }

   private static final Map<Class<?>, Factory> SERVED = new HashMap<>();
   static {
      SERVED.put(ServiceInstance.class, ServiceInstanceObject::new);
      SERVED.put(SessionManager.class, SessionManagerObject::new);
      SERVED.put(ProxyService.class, ProxyServiceObject::new);
      SERVED.put(EventManager.class, EventManagerObject::new);
      SERVED.put(IoFilterManager.class, IoFilterManagerObject::new);
      SERVED.put(VStorageObjectManager.class, VStorageObjectManagerObject::new);
      SERVED.put(Datastore.class, DatastoreObject::new);
      SERVED.put(HostSystem.class, HostSystemObject::new);
      SERVED.put(VirtualMachine.class, VirtualMachineObject::new);
      SERVED.put(VsanInternalSystem.class, VsanInternalSystemObject::new);
      SERVED.put(TagManager.class, TagManagerObject::new);
      SERVED.put(Tag.class, TagObject::new);
      SERVED.put(Category.class, CategoryObject::new);
   }

   /** @return whether the VC stand-in serves managed objects of the binding interface */
   public static boolean serves(Class<?> type) {
      return SERVED.containsKey(type);
   }

   /** @return a stub, for calls through the client, of the VC's object that ref names */
   public static <T extends ManagedObject> T createStub(Client client, Class<T> type,
         ManagedObjectReference ref) {
      VcServer server = VcServer.get();
      Served served = SERVED.get(type).create(server, client, ref);
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            new Call(type, served)));
   }

   private static final class Call implements InvocationHandler {

      private final Class<?> _type;
      private final Served _served;

      Call(Class<?> type, Served served) {
         _type = type;
         _served = served;
      }

      @Override
      @SuppressWarnings({ "unchecked", "rawtypes" })
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         Object[] a = args == null ? new Object[0] : args;
         String name = method.getName();
         if (a.length == 0 && name.equals("_getRef")) {
            return _served.ref;
         } else if (a.length == 0 && name.equals("toString")) {
            return _type.getSimpleName() + " stub of " + _served.ref;
         } else if (a.length == 0 && name.equals("hashCode")) {
            return System.identityHashCode(proxy);
         } else if (a.length == 1 && name.equals("equals")) {
            return proxy == a[0];
         }
         Class<?>[] params = method.getParameterTypes();
         boolean async = params.length > 0 && params[params.length - 1] == Future.class;
         Future future = async ? (Future) a[a.length - 1] : null;
         Class<?>[] syncParams = async ? Arrays.copyOf(params, params.length - 1) : params;
         Object[] syncArgs = async ? Arrays.copyOf(a, a.length - 1) : a;
         Method target;
         try {
            target = _served.getClass().getDeclaredMethod(name, syncParams);
            target.setAccessible(true);
         } catch (NoSuchMethodException e) {
            throw new UnsupportedOperationException("The VC stand-in does not serve "
                  + _type.getSimpleName() + "." + name);
         }
         Object result;
         try {
            if (!_served.server.isSignedIn(_served.client)) {
               throw VcServer.securityError("The client is not signed in to the VC");
            }
            try {
               result = target.invoke(_served, syncArgs);
            } catch (InvocationTargetException e) {
               throw e.getCause();
            }
         } catch (Exception e) {
            if (async) {
               future.setException(e);
               return null;
            }
            throw e;
         }
         if (!async) {
            return result;
         }
         if (target.getReturnType() == void.class) {
            future.set();
         } else {
            future.set(result);
         }
         return null;
      }
   }

   // ---- the served objects ----

   private abstract static class Served {
      final VcServer server;
      final Client client;
      final ManagedObjectReference ref;

      Served(VcServer server, Client client, ManagedObjectReference ref) {
         this.server = server;
         this.client = client;
         this.ref = ref;
      }

      String id() {
         return ref == null ? null : ref.getValue();
      }

      /** Checks that the reference names the single object of that id. */
      void single(String id) {
         if (!id.equals(id())) {
            throw notFound(ref);
         }
      }

      <V> V known(Map<String, V> objects) {
         V object = objects.get(id());
         if (object == null) {
            throw notFound(ref);
         }
         return object;
      }
   }

   static ManagedObjectNotFound notFound(ManagedObjectReference ref) {
      ManagedObjectNotFound fault = new ManagedObjectNotFound(ref);
      fault.setMessage("The VC holds no object " + ref);
      return fault;
   }

   private static <F extends MethodFault> F fault(F fault, String message) {
      fault.setMessage(message);
      return fault;
   }

   private static <F extends RuntimeFault> F fault(F fault, String message) {
      fault.setMessage(message);
      return fault;
   }

   private static final class ServiceInstanceObject extends Served {
      ServiceInstanceObject(VcServer s, Client c, ManagedObjectReference r) {
         super(s, c, r);
      }

      ServiceInstanceContent getContent() {
         single("ServiceInstance");
         return server.query(inv -> {
            // Only the session manager, I/O filter manager and vStorage object manager references
            // are set in this stub, while vCenter also fills the root folder, the property
            // collector and its other manager references.
            ServiceInstanceContent content = new ServiceInstanceContent();
            content.setSessionManager(VcServer.ref(inv, "SessionManager", "SessionManager"));
            content.setIoFilterManager(VcServer.ref(inv, "IoFilterManager", "IoFilterManager"));
            content.setVStorageObjectManager(
                  VcServer.ref(inv, "VStorageObjectManager", "VStorageObjectManager"));
            return content;
         });
      }

      InternalServiceInstanceContent retrieveInternalContent() {
         single("ServiceInstance");
         return server.query(inv -> {
            InternalServiceInstanceContent content = new InternalServiceInstanceContent();
            content.setProxyService(VcServer.ref(inv, "ProxyService", "ProxyService"));
            return content;
         });
      }
   }

   private static final class SessionManagerObject extends Served {
      SessionManagerObject(VcServer s, Client c, ManagedObjectReference r) {
         super(s, c, r);
      }

      void logout() {
         single("SessionManager");
         server.logout(client);
      }
   }

   private static final class ProxyServiceObject extends Served {
      ProxyServiceObject(VcServer s, Client c, ManagedObjectReference r) {
         super(s, c, r);
      }

      ProxyService.EndpointSpec[] getEndpointList() {
         single("ProxyService");
         return server.query(inv -> inv.endpoints.values()
               .toArray(new ProxyService.EndpointSpec[0]));
      }

      void removeEndpoint(ProxyService.EndpointSpec endpoint) throws MethodFault {
         single("ProxyService");
         String ns = endpoint.getServerNamespace();
         server.apply(inv -> {
            if (inv.endpoints.remove(ns) == null) {
               throw fault(new NotFound(), "The reverse proxy has no endpoint " + ns);
            }
         }, VcServer.entry("removeEndpoint", new String[] { "serverNamespace", ns }));
      }

      void addEndpoint(ProxyService.EndpointSpec endpoint) throws MethodFault {
         single("ProxyService");
         String ns = endpoint.getServerNamespace();
         server.apply(inv -> {
            if (inv.endpoints.containsKey(ns)) {
               throw fault(new AlreadyExists(), "The reverse proxy has an endpoint " + ns);
            }
            inv.endpoints.put(ns, endpoint);
         }, VcServer.entry("addEndpoint", new String[0], endpoint));
      }
   }

   private static final class EventManagerObject extends Served {
      EventManagerObject(VcServer s, Client c, ManagedObjectReference r) {
         super(s, c, r);
      }

      void postEvent(EventEx event, TaskInfo taskInfo) throws MethodFault {
         single("EventManager");
         if (event == null || event.getEventTypeId() == null
               || event.getEventTypeId().trim().isEmpty()) {
            throw fault(new InvalidEvent(), "An event needs an event type id");
         }
         // The event is only recorded in this stub and is kept in no event history, whereas
         // vCenter logs a posted event so that later event queries return it.
         server.record(VcServer.entry("postEvent", new String[0], event, taskInfo));
      }
   }

   private static final class IoFilterManagerObject extends Served {
      IoFilterManagerObject(VcServer s, Client c, ManagedObjectReference r) {
         super(s, c, r);
      }

      void updateIoFilterPolicy(String profileId, IoFilterManager.SpbmIoFilterInfo[] info) {
         single("IoFilterManager");
         if (profileId == null) {
            throw fault(new InvalidArgument(), "profileId");
         }
         // The policy info is only recorded in this stub and the inventory is left unchanged,
         // whereas vCenter stores the updated I/O filter policy.
         server.record(VcServer.entry("updateIoFilterPolicy", new String[] { "profileId",
               profileId }, info == null ? new Object[0] : (Object[]) info));
      }
   }

   private static final class VStorageObjectManagerObject extends Served {
      VStorageObjectManagerObject(VcServer s, Client c, ManagedObjectReference r) {
         super(s, c, r);
      }

      ID[] listVStorageObject(ManagedObjectReference datastore) {
         single("VStorageObjectManager");
         return server.query(inv -> {
            if (datastore == null || !inv.datastores.containsKey(datastore.getValue())) {
               throw notFound(datastore);
            }
            List<ID> ids = new ArrayList<>();
            for (Inventory.Fcd fcd : inv.fcds.values()) {
               if (fcd.datastore.equals(datastore.getValue())) {
                  ids.add(new IDImpl(fcd.id));
               }
            }
            return ids.toArray(new ID[0]);
         });
      }
   }

   private static final class HostMountData extends DataObjectImpl
         implements Datastore.HostMount {
      private static final long serialVersionUID = 1L;
      private ManagedObjectReference key;

      @Override
      public ManagedObjectReference getKey() {
         return key;
      }

      @Override
      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }
   }

   private static final class DatastoreObject extends Served {
      DatastoreObject(VcServer s, Client c, ManagedObjectReference r) {
         super(s, c, r);
      }

      Datastore.HostMount[] getHost() {
         return server.query(inv -> {
            List<Datastore.HostMount> mounts = new ArrayList<>();
            for (String host : known(inv.datastores).hosts) {
               // Each mount carries only the host key in this stub, whereas vCenter also fills the
               // mount info, such as the path and whether the datastore is mounted and accessible.
               HostMountData mount = new HostMountData();
               mount.setKey(VcServer.ref(inv, "HostSystem", host));
               mounts.add(mount);
            }
            return mounts.toArray(new Datastore.HostMount[0]);
         });
      }
   }

   private static final class HostSystemObject extends Served {
      HostSystemObject(VcServer s, Client c, ManagedObjectReference r) {
         super(s, c, r);
      }

      ConfigManager getConfigManager() {
         return server.query(inv -> {
            Inventory.Host host = known(inv.hosts);
            // Only the vSAN internal system reference is set in this stub, whereas vCenter's
            // config manager also names the host's storage, network and other system objects.
            ConfigManager manager = new ConfigManager();
            manager.setVsanInternalSystem(
                  VcServer.ref(inv, "VsanInternalSystem", VSAN_SYSTEM + host.id));
            return manager;
         });
      }
   }

   private static final class VirtualMachineObject extends Served {
      VirtualMachineObject(VcServer s, Client c, ManagedObjectReference r) {
         super(s, c, r);
      }

      ConfigInfo getConfig() {
         return server.query(inv -> {
            VirtualHardware hardware = new VirtualHardware();
            hardware.setDevice(VcServer.devices(inv, known(inv.vms)));
            // The config holds only the virtual hardware device list in this stub, whereas vCenter
            // also returns the machine's name, uuid, files and other settings.
            ConfigInfo config = new ConfigInfo();
            config.setHardware(hardware);
            return config;
         });
      }

      ManagedObjectReference reconfigure(ConfigSpec spec) {
         if (spec == null) {
            throw fault(new InvalidArgument(), "spec");
         }
         return server.query(inv -> {
            known(inv.vms);
            // The spec is only recorded in this stub, so the inventory and a later getConfig still
            // show the old devices, and the returned task names no object this stub serves.
            // vCenter applies the change through a task that can be tracked.
            String task = server.newId("task-", null);
            server.record(VcServer.entry("reconfigureVm", new String[] { "vm", id(), "task",
                  task }, spec));
            return VcServer.ref(inv, "Task", task);
         });
      }
   }

   private static final class PolicySatisfiabilityData extends DataObjectImpl
         implements VsanInternalSystem.PolicySatisfiability {
      private static final long serialVersionUID = 1L;
      private boolean isSatisfiable;
      private LocalizableMessage reason;

      @Override
      public boolean isIsSatisfiable() {
         return isSatisfiable;
      }

      @Override
      public void setIsSatisfiable(boolean isSatisfiable) {
         this.isSatisfiable = isSatisfiable;
      }

      @Override
      public LocalizableMessage getReason() {
         return reason;
      }

      @Override
      public void setReason(LocalizableMessage reason) {
         this.reason = reason;
      }
   }

   private static final class VsanInternalSystemObject extends Served {
      VsanInternalSystemObject(VcServer s, Client c, ManagedObjectReference r) {
         super(s, c, r);
      }

      private String host(Inventory inv) {
         String id = id();
         if (id == null || !id.startsWith(VSAN_SYSTEM)
               || !inv.hosts.containsKey(id.substring(VSAN_SYSTEM.length()))) {
            throw notFound(ref);
         }
         return id.substring(VSAN_SYSTEM.length());
      }

      private static List<Inventory.Ds> vsanDatastores(Inventory inv, String host) {
         List<Inventory.Ds> result = new ArrayList<>();
         for (Inventory.Ds ds : inv.datastores.values()) {
            if ("vsan".equalsIgnoreCase(ds.type) && ds.hosts.contains(host)) {
               result.add(ds);
            }
         }
         return result;
      }

      VsanInternalSystem.PolicySatisfiability[] canProvisionObjects(
            VsanInternalSystem.NewPolicyBatch[] npbs, boolean ignoreSatisfiability) {
         return server.query(inv -> {
            String host = host(inv);
            List<Inventory.Ds> vsan = vsanDatastores(inv, host);
            List<VsanInternalSystem.PolicySatisfiability> result = new ArrayList<>();
            for (VsanInternalSystem.NewPolicyBatch npb : npbs == null
                  ? new VsanInternalSystem.NewPolicyBatch[0] : npbs) {
               String reason = null;
               if (vsan.isEmpty()) {
                  reason = "Host " + host + " mounts no vSAN datastore";
               } else {
                  // Only the first vSAN datastore the host mounts is checked, and only its host
                  // count and free space decide. vSAN's own placement check also weighs how
                  // capacity is spread over the hosts' disks and fault domains.
                  Inventory.Ds ds = vsan.get(0);
                  Matcher m = FTT.matcher(npb.getPolicy() == null ? "" : npb.getPolicy());
                  int ftt = m.find() ? Integer.parseInt(m.group(1)) : 1;
                  long size = 0;
                  for (long s : npb.getSize() == null ? new long[0] : npb.getSize()) {
                     size += s;
                  }
                  if (!ignoreSatisfiability && ds.hosts.size() < 2 * ftt + 1) {
                     reason = "hostFailuresToTolerate " + ftt + " needs " + (2 * ftt + 1)
                           + " hosts; vSAN datastore " + ds.id + " has " + ds.hosts.size();
                  } else if (size * (ftt + 1) > ds.freeSpace) {
                     reason = "vSAN datastore " + ds.id + " has " + ds.freeSpace
                           + " bytes free, " + size * (ftt + 1) + " are needed";
                  }
               }
               PolicySatisfiabilityData answer = new PolicySatisfiabilityData();
               answer.setIsSatisfiable(reason == null);
               if (reason != null) {
                  LocalizableMessage message = new LocalizableMessageImpl();
                  message.setKey("vsan.whatif.unsatisfiable");
                  message.setMessage(reason);
                  answer.setReason(message);
               }
               result.add(answer);
            }
            return result.toArray(new VsanInternalSystem.PolicySatisfiability[0]);
         });
      }

      void reconfigureDomObject(String uuid, String policy) throws MethodFault {
         Map.Entry<String, Boolean> hostFound = server.query(inv -> {
            String host = host(inv);
            boolean found = false;
            for (Inventory.Ds ds : vsanDatastores(inv, host)) {
               for (Inventory.Vm vm : inv.vms.values()) {
                  found |= ds.id.equals(vm.homeDatastore) && uuid.equals(vm.homeUuid);
                  for (Inventory.Disk disk : vm.disks.values()) {
                     found |= ds.id.equals(disk.datastore)
                           && (uuid.equals(disk.uuid) || disk.chain.contains(uuid));
                  }
               }
               for (Inventory.Fcd fcd : inv.fcds.values()) {
                  found |= ds.id.equals(fcd.datastore)
                        && (uuid.equals(fcd.uuid) || fcd.chain.contains(uuid));
               }
            }
            return Map.entry(host, found);
         });
         if (!hostFound.getValue()) {
            throw fault(new NotFound(), "No vSAN object " + uuid + " on the vSAN datastores"
                  + " of host " + hostFound.getKey());
         }
         // The new policy is only recorded in this stub and no object in the inventory changes,
         // whereas vSAN applies the policy to the object.
         server.record(VcServer.entry("reconfigureDomObject", new String[] { "host",
               hostFound.getKey(), "uuid", uuid }, policy));
      }
   }

   // ---- tagging ----

   private static final class TagManagerObject extends Served {
      TagManagerObject(VcServer s, Client c, ManagedObjectReference r) {
         super(s, c, r);
      }

      ManagedObjectReference createCategory(CategoryInfo info, String id) throws MethodFault {
         single("TagManager");
         if (info == null || info.getName() == null) {
            throw fault(new InvalidArgument(), "info");
         }
         Inventory.Category category = new Inventory.Category();
         category.id = id != null ? id : server.query(inv -> server.newId("category-",
               inv.categories));
         category.name = info.getName();
         category.description = info.getDescription();
         category.cardinality = info.getCardinality() == null ? null
               : info.getCardinality().name();
         category.types = new ArrayList<>();
         if (info.getAssociableEntityType() != null) {
            for (QName type : info.getAssociableEntityType()) {
               category.types.add(type.getLocalPart());
            }
         }
         server.apply(inv -> {
            for (Inventory.Category c : inv.categories.values()) {
               if (c.id.equals(category.id) || c.name.equalsIgnoreCase(category.name)) {
                  throw fault(new AlreadyExistsFault(), "Category " + category.name
                        + " exists");
               }
            }
            inv.categories.put(category.id, category);
         }, VcServer.entry("createCategory", new String[] { "id", category.id, "name",
               category.name, "description", category.description, "cardinality",
               category.cardinality, "types",
               category.types.isEmpty() ? null : String.join(" ", category.types) }));
         return server.query(inv -> VcServer.ref(inv, "Category", category.id));
      }

      ManagedObjectReference[] enumerateCategories(String[] filter) {
         single("TagManager");
         return server.query(inv -> {
            List<ManagedObjectReference> result = new ArrayList<>();
            for (Inventory.Category c : inv.categories.values()) {
               if (filter == null || Arrays.asList(filter).contains(c.id)
                     || Arrays.asList(filter).contains(c.name)) {
                  result.add(VcServer.ref(inv, "Category", c.id));
               }
            }
            return result.toArray(new ManagedObjectReference[0]);
         });
      }

      ManagedObjectReference[] enumerateTags(String[] filter) {
         single("TagManager");
         return server.query(inv -> {
            List<ManagedObjectReference> result = new ArrayList<>();
            for (Inventory.Tag t : inv.tags.values()) {
               if (filter == null || Arrays.asList(filter).contains(t.id)
                     || Arrays.asList(filter).contains(t.name)) {
                  result.add(VcServer.ref(inv, "Tag", t.id));
               }
            }
            return result.toArray(new ManagedObjectReference[0]);
         });
      }

      ManagedObjectReference[] queryTagsByCategory(ManagedObjectReference category) {
         single("TagManager");
         return server.query(inv -> {
            if (category == null || !inv.categories.containsKey(category.getValue())) {
               throw notFound(category);
            }
            List<ManagedObjectReference> result = new ArrayList<>();
            for (Inventory.Tag t : inv.tags.values()) {
               if (t.category.equals(category.getValue())) {
                  result.add(VcServer.ref(inv, "Tag", t.id));
               }
            }
            return result.toArray(new ManagedObjectReference[0]);
         });
      }

      /** @return the tags on the object, of the categories the filter names (by id or name) */
      private static List<Inventory.Tag> attached(Inventory inv, String object, String[] filter) {
         List<Inventory.Tag> result = new ArrayList<>();
         for (Inventory.Attachment a : inv.attachments) {
            Inventory.Tag t = inv.tags.get(a.tag());
            if (t != null && a.object().equals(object)) {
               Inventory.Category c = inv.categories.get(t.category);
               if (filter == null || Arrays.asList(filter).contains(t.category)
                     || (c != null && Arrays.asList(filter).contains(c.name))) {
                  result.add(t);
               }
            }
         }
         return result;
      }

      ManagedObjectReference[] queryAttachedTags(URI object, String[] filter) {
         single("TagManager");
         return server.query(inv -> {
            List<ManagedObjectReference> result = new ArrayList<>();
            for (Inventory.Tag t : attached(inv, String.valueOf(object), filter)) {
               result.add(VcServer.ref(inv, "Tag", t.id));
            }
            return result.toArray(new ManagedObjectReference[0]);
         });
      }

      TaggingEntry[] queryMapOfAttachedTags(URI[] objects, String[] filter) {
         single("TagManager");
         return server.query(inv -> {
            List<TaggingEntry> result = new ArrayList<>();
            for (URI object : objects == null ? new URI[0] : objects) {
               for (Inventory.Tag t : attached(inv, String.valueOf(object), filter)) {
                  TaggingEntry entry = new TaggingEntry();
                  entry.setKey(object.toString());
                  entry.setTagName(t.name);
                  Inventory.Category c = inv.categories.get(t.category);
                  entry.setParentCategoryName(c == null ? null : c.name);
                  result.add(entry);
               }
            }
            return result.toArray(new TaggingEntry[0]);
         });
      }

      void attachTagsToObject(URI object, ManagedObjectReference[] tags) throws MethodFault {
         single("TagManager");
         String uri = String.valueOf(object);
         List<String> ids = ids(tags);
         String[] parts = uri.split(":");
         String type = parts.length == 5 ? parts[2] : null;
         server.apply(inv -> {
            List<Inventory.Tag> adding = new ArrayList<>();
            for (String id : ids) {
               Inventory.Tag t = inv.tags.get(id);
               if (t == null) {
                  throw fault(new InvalidTagAssociationFault(), "No tag " + id);
               }
               Inventory.Category c = inv.categories.get(t.category);
               if (c != null && !c.types.isEmpty() && !c.types.contains(type)) {
                  throw fault(new InvalidTagAssociationFault(), "Tags of category " + c.name
                        + " cannot be attached to " + uri);
               }
               if (c != null && "single".equalsIgnoreCase(c.cardinality)) {
                  for (Inventory.Tag other : attached(inv, uri, null)) {
                     if (other.category.equals(c.id) && !other.id.equals(t.id)) {
                        throw fault(new InvalidTagAssociationFault(), uri + " already has tag "
                              + other.name + " of single-tag category " + c.name);
                     }
                  }
               }
               adding.add(t);
            }
            for (Inventory.Tag t : adding) {
               inv.attachments.add(new Inventory.Attachment(t.id, uri));
            }
         }, VcServer.entry("attachTags", new String[] { "object", uri, "tags",
               String.join(" ", ids) }));
      }

      void detachTagsFromObject(URI object, ManagedObjectReference[] tags) throws MethodFault {
         single("TagManager");
         String uri = String.valueOf(object);
         List<String> ids = ids(tags);
         server.apply(inv -> {
            for (String id : ids) {
               inv.attachments.remove(new Inventory.Attachment(id, uri));
            }
         }, VcServer.entry("detachTags", new String[] { "object", uri, "tags",
               String.join(" ", ids) }));
      }

      TagAssociationInfo[] getModifiedTagAssociations(QName objectType, long generation) {
         single("TagManager");
         List<TagAssociationInfo> result = new ArrayList<>();
         for (Map.Entry<String, Long> e : server.tagChangesSince(
               objectType == null ? null : objectType.getLocalPart(), generation).entrySet()) {
            TagAssociationInfo info = new TagAssociationInfo();
            info.setObjectId(URI.create(e.getKey()));
            info.setGenerationNumber(e.getValue());
            result.add(info);
         }
         return result.toArray(new TagAssociationInfo[0]);
      }

      private static List<String> ids(ManagedObjectReference[] refs) {
         List<String> ids = new ArrayList<>();
         for (ManagedObjectReference r : refs == null ? new ManagedObjectReference[0] : refs) {
            ids.add(r.getValue());
         }
         return ids;
      }
   }

   private static final class TagObject extends Served {
      TagObject(VcServer s, Client c, ManagedObjectReference r) {
         super(s, c, r);
      }

      TagInfo getInfo() {
         return server.query(inv -> {
            Inventory.Tag t = known(inv.tags);
            TagInfo info = new TagInfoImpl();
            info.setName(t.name);
            info.setDescription(t.description);
            return info;
         });
      }

      ManagedObjectReference getCategory() {
         return server.query(inv -> VcServer.ref(inv, "Category", known(inv.tags).category));
      }

      void delete() throws MethodFault {
         String id = id();
         server.apply(inv -> {
            if (inv.tags.remove(id) == null) {
               throw notFound(ref);
            }
            inv.attachments.removeIf(a -> a.tag().equals(id));
         }, VcServer.entry("deleteTag", new String[] { "id", id }));
      }
   }

   private static final class CategoryObject extends Served {
      CategoryObject(VcServer s, Client c, ManagedObjectReference r) {
         super(s, c, r);
      }

      CategoryInfo getInfo() {
         return server.query(inv -> {
            Inventory.Category c = known(inv.categories);
            CategoryInfo info = new CategoryInfoImpl();
            info.setName(c.name);
            info.setDescription(c.description);
            // A category whose cardinality is single gets no cardinality here, because only a null
            // or multiple value sets the field, whereas vCenter reports single for such a
            // category.
            if (c.cardinality == null || "multiple".equalsIgnoreCase(c.cardinality)) {
               info.setCardinality(CategoryInfo.Cardinality.multiple);
            }
            if (!c.types.isEmpty()) {
               List<QName> types = new ArrayList<>();
               for (String type : c.types) {
                  types.add(new QNameImpl("urn:vim25", type));
               }
               info.setAssociableEntityType(types.toArray(new QName[0]));
            }
            return info;
         });
      }

      ManagedObjectReference createTag(TagInfo info) throws MethodFault {
         if (info == null || info.getName() == null) {
            throw fault(new InvalidArgument(), "info");
         }
         String category = id();
         Inventory.Tag tag = new Inventory.Tag();
         tag.id = server.query(inv -> {
            known(inv.categories);
            return server.newId("tag-", inv.tags);
         });
         tag.category = category;
         tag.name = info.getName();
         tag.description = info.getDescription();
         server.apply(inv -> {
            if (!inv.categories.containsKey(category)) {
               throw notFound(ref);
            }
            for (Inventory.Tag t : inv.tags.values()) {
               if (t.id.equals(tag.id) || (t.category.equals(category)
                     && t.name.equalsIgnoreCase(tag.name))) {
                  throw fault(new AlreadyExistsFault(), "Tag " + tag.name + " exists in"
                        + " category " + category);
               }
            }
            inv.tags.put(tag.id, tag);
         }, VcServer.entry("createTag", new String[] { "id", tag.id, "category", category,
               "name", tag.name, "description", tag.description }));
         return server.query(inv -> VcServer.ref(inv, "Tag", tag.id));
      }

      void delete() throws MethodFault {
         String id = id();
         server.apply(inv -> {
            if (inv.categories.remove(id) == null) {
               throw notFound(ref);
            }
            inv.tags.values().removeIf(t -> t.category.equals(id));
            inv.attachments.removeIf(a -> !inv.tags.containsKey(a.tag()));
         }, VcServer.entry("deleteCategory", new String[] { "id", id }));
      }
   }
}

/*
 * Stand-in for what SMS knows of one VASA provider (a storage array's server), read from the data
 * file that a run names with the system property sms.vasa.data (see SmsLocalService): a
 * <provider> element with attributes id, url, namespace, vasaVersion and optionally active,
 * arrayIndependent, capabilityProfileSupported, profileBasedManagementSupported, and children
 *   <storageCapability id= name= detail=/>            VASA 1.0 capabilities (system labels)
 *   <storageCapabilityAssociation storageId= capabilityId=/>
 *   <storageContainer id= namespace= datastore=/>     datastore: the VC datastore's moid
 *   <capabilityProfileAssociation storageId= profileId=/>   the container offers that profile:
 *                                                       objects with it there are compliant (an
 *                                                       IO filter provider: storageId= its id)
 *   <complianceAlarm storageId=/>                      the provider raises a compliance alarm on
 *                                                       that container when it is synced
 *   <capabilitySchema>, <capabilityProfile>, <defaultCapabilityProfile>: each holding one data
 *   object in the generic XML form of the vmomi marshaller.
 *   <offeredProfile>: a CapabilityBasedProfile that a container offers and the provider does not
 *      publish (PBM's vSAN default): its id and rules, for placement queries
 *   <replicationGroup id= faultDomain= container= objects= targets=/>  a source replication group
 *      (device group id, its fault domain id) in a storage container, the objects in it (entity
 *      keys: vm-1, vm-1:2000) and the fault domain ids of its replicas
 *   <spaceStatistics container= profileId= totalInMB= freeInMB=/>  space of a storage container
 *      taken by the objects of a profile
 */
package com.vmware.vim.sms.util;

import com.vmware.vim.binding.impl.vim.vm.replication.ReplicationGroupIdImpl;
import com.vmware.vim.binding.pbm.profile.provider.DatastoreSpaceStatistics;
import com.vmware.vim.binding.pbm.version.internal.versions;
import com.vmware.vim.binding.sms.storage.replication.SourceGroupInfo;
import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.sms.domain.policy.CapabilityProfileAssociation;
import com.vmware.vim.sms.domain.policy.StorageCapabilityAssociation;
import com.vmware.vim.sms.domain.storage.StorageCapability;
import com.vmware.vim.sms.domain.storage.StorageContainer;
import com.vmware.vim.sms.provider.vasa.ProviderSyncInfo;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class VasaProviderData {

   private final String _id;
   private final String _url;
   private final String _namespace;
   private final String _vasaVersion;
   private final boolean _active;
   private final boolean _arrayIndependent;
   private final boolean _capabilityProfileSupported;
   private final boolean _profileBasedManagementSupported;
   /** The element as read, to tell whether a re-read file changed the provider */
   private final String _source;
   private final Element _element;

   VasaProviderData(Element element) throws Exception {
      _element = element;
      _id = required(element, "id");
      _url = required(element, "url");
      _namespace = required(element, "namespace");
      _vasaVersion = required(element, "vasaVersion");
      boolean legacy = "1.0".equals(_vasaVersion);
      _active = flag(element, "active", true);
      _arrayIndependent = flag(element, "arrayIndependent", false);
      _capabilityProfileSupported = flag(element, "capabilityProfileSupported", legacy);
      _profileBasedManagementSupported = flag(element, "profileBasedManagementSupported", !legacy);
      _source = toXml(element);
   }

   private static String required(Element element, String name) throws Exception {
      String value = element.getAttribute(name);
      if (value.isEmpty()) {
         throw new IllegalArgumentException("A <provider> lacks the attribute " + name);
      }
      return value;
   }

   private static boolean flag(Element element, String name, boolean dflt) {
      String value = element.getAttribute(name);
      return value.isEmpty() ? dflt : Boolean.parseBoolean(value);
   }

   public String getId() {
      return _id;
   }

   public String getUrl() {
      return _url;
   }

   public String getNamespace() {
      return _namespace;
   }

   public String getVasaVersion() {
      return _vasaVersion;
   }

   public boolean isActive() {
      return _active;
   }

   public boolean isCapabilityProfileSupported() {
      return _capabilityProfileSupported;
   }

   public boolean isProfileBasedManagementSupported() {
      return _profileBasedManagementSupported;
   }

   String getSource() {
      return _source;
   }

   public ProviderSyncInfo toSyncInfo() {
      return new ProviderSyncInfo(_id, _url, _namespace, _vasaVersion, _arrayIndependent);
   }

   public StorageCapability[] getStorageCapabilities() {
      List<StorageCapability> result = new ArrayList<StorageCapability>();
      for (Element e : children("storageCapability")) {
         result.add(new StorageCapability(e.getAttribute("id"), e.getAttribute("name"),
               e.getAttribute("detail")));
      }
      return result.toArray(new StorageCapability[result.size()]);
   }

   public StorageCapabilityAssociation[] getStorageCapabilityAssociations() {
      List<StorageCapabilityAssociation> result = new ArrayList<StorageCapabilityAssociation>();
      for (Element e : children("storageCapabilityAssociation")) {
         StorageCapabilityAssociation association = new StorageCapabilityAssociation();
         association.setStorageId(e.getAttribute("storageId"));
         association.setCapabilityId(e.getAttribute("capabilityId"));
         result.add(association);
      }
      return result.toArray(new StorageCapabilityAssociation[result.size()]);
   }

   public StorageContainer[] getStorageContainers() {
      List<StorageContainer> result = new ArrayList<StorageContainer>();
      for (Element e : children("storageContainer")) {
         String namespace = e.getAttribute("namespace");
         result.add(new StorageContainer(e.getAttribute("id"),
               namespace.isEmpty() ? null : namespace));
      }
      return result.toArray(new StorageContainer[result.size()]);
   }

   /** @return the storage container id of each datastore moid that the data maps */
   public void collectContainersByDatastore(Map<String, String> containersByDatastore) {
      for (Element e : children("storageContainer")) {
         if (!e.getAttribute("datastore").isEmpty()) {
            containersByDatastore.put(e.getAttribute("datastore"), e.getAttribute("id"));
         }
      }
   }

   /** @return whether a storageContainer of the provider has the id (see {@link #sameContainer}) */
   public boolean holdsContainer(String containerId) {
      for (StorageContainer container : getStorageContainers()) {
         if (sameContainer(container.getUniqueIdentifier(), containerId)) {
            return true;
         }
      }
      return false;
   }

   /** @return whether a capabilityProfileAssociation names the profile for the container */
   public boolean offers(String containerId, String profileId) {
      for (CapabilityProfileAssociation association : getCapabilityProfileAssociations()) {
         if (association.getProfileId().equals(profileId)
               && sameContainer(association.getStorageId(), containerId)) {
            return true;
         }
      }
      return false;
   }

   /** Container ids match ignoring case and a type prefix: vvol:sc-0001 is sc-0001. */
   private static boolean sameContainer(String a, String b) {
      return a.substring(a.lastIndexOf(':') + 1)
            .equalsIgnoreCase(b.substring(b.lastIndexOf(':') + 1));
   }

   /** @return the storage containers of the provider's complianceAlarm elements */
   public List<String> getComplianceAlarms() {
      List<String> result = new ArrayList<String>();
      for (Element e : children("complianceAlarm")) {
         result.add(e.getAttribute("storageId"));
      }
      return result;
   }

   public CapabilityProfileAssociation[] getCapabilityProfileAssociations() {
      List<CapabilityProfileAssociation> result = new ArrayList<CapabilityProfileAssociation>();
      for (Element e : children("capabilityProfileAssociation")) {
         result.add(new CapabilityProfileAssociation(e.getAttribute("storageId"),
               e.getAttribute("profileId")));
      }
      return result.toArray(new CapabilityProfileAssociation[result.size()]);
   }

   /**
    * @return the replication group of the object (an entity key) in the storage container (in any
    *         container when null), or null
    */
   public ReplicationGroupId getReplicationGroup(String container, String object) {
      for (Element e : children("replicationGroup")) {
         if ((container == null || isContainer(e, container))
               && Arrays.asList(e.getAttribute("objects").split("\\s+")).contains(object)) {
            return groupId(e.getAttribute("faultDomain"), e.getAttribute("id"));
         }
      }
      return null;
   }

   /** @return the source group of that id with its replicas, or null */
   public SourceGroupInfo getSourceGroupInfo(ReplicationGroupId id) {
      for (Element e : children("replicationGroup")) {
         if (e.getAttribute("id").equals(id.getDeviceGroupId().getId())
               && e.getAttribute("faultDomain").equals(id.getFaultDomainId().getId())) {
            List<SourceGroupInfo.ReplicationTargetInfo> replicas =
                  new ArrayList<SourceGroupInfo.ReplicationTargetInfo>();
            for (String target : e.getAttribute("targets").split("\\s+")) {
               SourceGroupInfo.ReplicationTargetInfo replica =
                     new SourceGroupInfo.ReplicationTargetInfo();
               replica.setTargetGroupId(groupId(target, null));
               replicas.add(replica);
            }
            SourceGroupInfo info = new SourceGroupInfo();
            info.setReplica(replicas.toArray(new SourceGroupInfo.ReplicationTargetInfo[0]));
            return info;
         }
      }
      return null;
   }

   private static ReplicationGroupId groupId(String faultDomain, String deviceGroup) {
      ReplicationGroupId id = new ReplicationGroupIdImpl();
      id.setFaultDomainId(new FaultDomainId());
      id.getFaultDomainId().setId(faultDomain);
      if (deviceGroup != null) {
         id.setDeviceGroupId(new DeviceGroupId());
         id.getDeviceGroupId().setId(deviceGroup);
      }
      return id;
   }

   /** @return whether the element is of the container (see {@link #sameContainer}) */
   private static boolean isContainer(Element e, String container) {
      return sameContainer(e.getAttribute("container"), container);
   }

   /** Adds the space statistics of the storage container for the profiles (all when null). */
   public void collectSpaceStatistics(String container, String[] profileIds,
         List<DatastoreSpaceStatistics> result) {
      for (Element e : children("spaceStatistics")) {
         if (isContainer(e, container) && (profileIds == null
               || Arrays.asList(profileIds).contains(e.getAttribute("profileId")))) {
            DatastoreSpaceStatistics stats = new DatastoreSpaceStatistics();
            stats.setProfileId(e.getAttribute("profileId"));
            stats.setTotalInMB(Long.parseLong(e.getAttribute("totalInMB")));
            stats.setFreeInMB(Long.parseLong(e.getAttribute("freeInMB")));
            stats.setUsedInMB(stats.getTotalInMB() - stats.getFreeInMB());
            result.add(stats);
         }
      }
   }

   /**
    * Reads the data objects held in the child elements of the given name, with the vmomi
    * unmarshaller.
    */
   @SuppressWarnings("unchecked")
   public <T> T[] getDataObjects(String elementName, Class<T> type) throws Exception {
      List<T> result = new ArrayList<T>();
      XMLInputFactory factory = XMLInputFactory.newFactory();
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      for (Element e : dataObjectElements(elementName)) {
         XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(toXml(e)));
         while (!reader.isStartElement()) {
            reader.next();
         }
         Unmarshaller unmarshaller = VmodlContext.getContext().createQSResponseUnmarshaller(
               VmodlVersionMap.Factory.getVmodlVersionMap()
                     .getVersion(versions.PBM_VERSION_STABLE), null);
         result.add(type.cast(unmarshaller.unmarshal(null, reader)));
      }
      return result.toArray((T[]) Array.newInstance(type, result.size()));
   }

   /** @return the elements of the data objects held in the child elements of the given name */
   List<Element> dataObjectElements(String elementName) {
      List<Element> result = new ArrayList<Element>();
      for (Element holder : children(elementName)) {
         for (Node n = holder.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
               result.add((Element) n);
            }
         }
      }
      return result;
   }

   private List<Element> children(String name) {
      List<Element> result = new ArrayList<Element>();
      NodeList nodes = _element.getElementsByTagName(name);
      for (int i = 0; i < nodes.getLength(); i++) {
         if (nodes.item(i).getParentNode() == _element) {
            result.add((Element) nodes.item(i));
         }
      }
      return result;
   }

   private static String toXml(Element element) throws Exception {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(element), new StreamResult(writer));
      return writer.toString();
   }
}

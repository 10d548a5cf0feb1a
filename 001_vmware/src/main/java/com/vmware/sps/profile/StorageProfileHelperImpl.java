package com.vmware.sps.profile;

import com.google.common.xml.XmlEscapers;
import com.vmware.sps.qs.QsQueryTemplate;
import com.vmware.sps.qs.SpsQsProvider;
import com.vmware.sps.util.SpsConfiguration;
import com.vmware.vim.binding.impl.sps.profile.ComplianceResultForVmDiskImpl;
import com.vmware.vim.binding.impl.sps.profile.StorageProfile_Impl;
import com.vmware.vim.binding.impl.sps.profile.VirtualMachineDiskImpl;
import com.vmware.vim.binding.impl.vim.profile.ComplianceResultImpl;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.sps.profile.VirtualMachineDisk;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is helper class to do some common operation on storageProfile, such as
 * <li>generate moid of profile</li> <li>serialize and deserialize profile data</li>
 * <li>create non-compliant results</li>
 *
 */
public class StorageProfileHelperImpl {

   /**
    * Prefix of every generated profile id; the id is this prefix, a dash and the object id.
    */
   private final static String STORAGE_PROFILE = "storageProfile";

   private static final Log _logger = LogFactory.getLog(StorageProfileHelperImpl.class);

   private static final String NONCOMPLIANT = ComplianceResult.Status.nonCompliant
         .toString();

   /**
    * Generates storage profile moref id
    *
    * @param objId UUID
    * @return A unique profile id
    */
   public static String generateMoId(String objId)
   {
      // For example, an object id of "abc" gives "storageProfile-abc".
      return STORAGE_PROFILE + "-" + objId;
   }

   /**
    * Serializes the contents of StorageProfile and its allocted system/custom labels,
    * disks and VMs.
    *
    * @param Profile Data
    * @throws Exception
    */
   public static String serializeStorageProfile(StorageProfileData data)
         throws Exception {
      String configString = null;
      String tempString = null;

      try {
         // The marshalled config info comes first; the reader below expects it before the label,
         // disk, VM and end elements.
         configString = (String) QsQueryTemplate.serializeStorageContent(data
               .getConfigInfoImpl());

         // A null label array writes no label elements, which the reader turns back into null.
         if (data.getSystemLabel() != null) {
            for (String systemLabel : data.getSystemLabel()) {
               // Label values go into the attribute escaped, so the reader gets them back as given.
               tempString = String.format("<systemLabel name=\"%1$s\"/>",
                     XmlEscapers.xmlAttributeEscaper().escape(systemLabel));
               configString = configString + tempString;
            }
         }

         if (data.getCustomLabel() != null) {
            for (String customLabel : data.getCustomLabel()) {
               tempString = String.format("<customLabel name=\"%1$s\"/>",
                     XmlEscapers.xmlAttributeEscaper().escape(customLabel));
               configString = configString + tempString;
            }
         }

         for (VirtualMachineDiskImpl vmDisk : data.getAllDiskAsArray()) {
            // Attribute order matters: the reader takes attribute 1 as the VM href, by position,
            // and the disk key by name.
            tempString = String.format(
                  "<VirtualMachineDisk id=\"%s\" %s diskKey=\"%s\" />",
                  serializeVirtualDiskId(vmDisk),
                  serializeVirtualMachine(vmDisk.getVm()),
                  Integer.toString(vmDisk.getDiskKey()));
            configString = configString + tempString;
         }

         // Each VM is written with its moref value and the configured vCenter guid, not with the
         // moref's own server guid.
         for (ManagedObjectReference vm : data.getAllVMAsArray()) {
            tempString = String
                  .format("<VM %s />", serializeVirtualMachine(vm));
            configString = configString + tempString;
         }

         // This closing marker tells the reader to stop scanning; without it the reader runs to
         // the end of the stream.
         tempString = String.format("<ProfileEnd name=\"%1$s\" />", XmlEscapers
               .xmlAttributeEscaper().escape(data.getConfigInfoImpl().getName()));
         configString = configString + tempString;

         return configString;
      }
      catch (Exception e) {
         throw e;
      }

   }

   /**
    * Deserializes a config content
    *
    * @param XMLStreamReader
    * @param Profile Data
    */
   public static StorageProfileData
   deserializeStorageProfile(XMLStreamReader reader)
         throws Exception {
      // Rebuilds the profile written by serializeStorageProfile, reading config info first and
      // then the trailing elements up to ProfileEnd.
      StorageProfileData data = new StorageProfileData();
      boolean endReader = false;
      List<String> systemLabels = new ArrayList<String>();
      List<String> customLabels = new ArrayList<String>();
      List<ManagedObjectReference> vms = new ArrayList<ManagedObjectReference>();
      List<VirtualMachineDiskImpl> disks = new ArrayList<VirtualMachineDiskImpl>();

      try {
         data.setConfigInfoImpl(
               (StorageProfile_Impl.ConfigInfoImpl) QsQueryTemplate.deserializeQueryResult(reader));

         while (reader.hasNext()) {
            if (reader.isStartElement()) {
               String localName = reader.getLocalName();
               // Breaking here leaves the reader positioned on ProfileEnd, so the caller can
               // continue reading after it.
               if (localName.equals("ProfileEnd")) {
                  endReader = true;
                  break;
               }
               else if (localName.equals("systemLabel")) {
                  // Attributes are read by index, so each element must carry its value as the
                  // first attribute.
                  systemLabels.add(reader.getAttributeValue(0));
               }
               else if (localName.equals("customLabel")) {
                  customLabels.add(reader.getAttributeValue(0));
               }
               else if (localName.equals("VM")) {
                  String vmQsId = reader.getAttributeValue(0);
                  vms.add(QsQueryTemplate.getMoRefFromQsId(vmQsId));
               }
               else if (localName.equals("VirtualMachineDisk")) {
                  // The leading id attribute is never read; after it come the VM href and then
                  // the disk key.
                  int diskKey = Integer.parseInt(reader.getAttributeValue(null, "diskKey"));
                  String vmQsId = reader.getAttributeValue(1);
                  // Splits the VM href by position from the end: part 2 becomes the moref value
                  // and part 1 the server guid.
                  String vmId = SpsQsProvider.parseQSId(vmQsId, 2);
                  String serverGuid = SpsQsProvider.parseQSId(vmQsId, 1);
                  ManagedObjectReference vm = new ManagedObjectReference();
                  vm.setType("VirtualMachine");
                  vm.setValue(vmId);
                  vm.setServerGuid(serverGuid);

                  VirtualMachineDiskImpl disk = new VirtualMachineDiskImpl();

                  disk.setVm(vm);
                  disk.setDiskKey(diskKey);

                  disks.add(disk);
               }
            }
            // Advances only while ProfileEnd has not been seen; this guard keeps the reader on
            // that element.
            if (!endReader) {
               reader.next();
            }
         }
         // Set up the systemlabels and customerlabels
         if (systemLabels.size() > 0) {
            // The array is sized first and then filled in place by toArray.
            data.setSystemLabel(new String[systemLabels.size()]);
            systemLabels.toArray(data.getSystemLabel());
         }
         else {
            // An empty list is stored as null, matching a profile serialized without labels.
            data.setSystemLabel(null);
         }
         if (customLabels.size() > 0) {
            data.setCustomLabel(new String[customLabels.size()]);
            customLabels.toArray(data.getCustomLabel());
         }
         else {
            data.setCustomLabel(null);
         }

         data.setAllVM(vms);
         data.setAllDisk(disks);
         return data;
      }
      catch (Exception e) {
         throw e;
      }
   }

   /**
    * Serialize a moref to XmlForQS
    *
    * @param VM moref
    * @return VirtualMachine XmlForQS string
    * @throws Exception
    */
   public static String serializeVirtualMachine(ManagedObjectReference vm)
         throws Exception {

      String qsId = "xlink:href=\"urn:vmomi:VirtualMachine:";

      // For example, value "vm-1" with guid "g" gives
      // xlink:href="urn:vmomi:VirtualMachine:vm-1:g".
      String tempString = String.format("%s:%s\"", vm.getValue(),
            SpsConfiguration.getVcGuid());

      qsId = qsId + tempString;

      return qsId;
   }

   /**
    * Given a moRef, to get the QS id of this VM without the xlink attribute.
    */
   public static String getVirtualMachineQsIdWithoutXlink(ManagedObjectReference moVm) {

      // This is the same id as serializeVirtualMachine builds, without the xlink attribute
      // wrapper.
      return String.format("urn:vmomi:VirtualMachine:%s:%s",
            moVm.getValue(), SpsConfiguration.getVcGuid());
   }

   /**
    * Serialize a storage profile disk moref to XmlForQS id
    *
    * @param VirtualMachineImpl disk
    * @return an Id string based on VM moid, vCenter uuid and disk key
    * @throws Exception
    */
   public static String serializeVirtualDiskId(VirtualMachineDiskImpl disk)
         throws Exception {

      // For example, VM "vm-1", guid "g" and disk key 2000 give "vm-1:g:2000".
      String id = String.format("%s:%s:%s",
            disk.getVm().getValue(),
            SpsConfiguration.getVcGuid(),
            Integer.toString(disk.getDiskKey()));

      return id;
   }

   /**
    * Utility function to get the disks associated with a particular VM.
    * Returns an empty list if none present
    */
   public static List<VirtualMachineDiskImpl> getDiskAssociatedWithVm(
         ManagedObjectReference vm, StorageProfileData profileData) {
      List<VirtualMachineDiskImpl> result = new ArrayList<>();
      // Locks on the disk list itself, so writers must lock the same list object for this to
      // exclude them.
      synchronized (profileData.getAllDisk()) {
         List<VirtualMachineDiskImpl> list = profileData.getAllDisk();
         for (VirtualMachineDiskImpl disk : list) {
            // Disks with no VM are skipped; matching uses the moref value only and ignores the
            // server guid.
            if (disk.getVm() != null
                  && vm.getValue().equals(disk.getVm().getValue())) {
               result.add(disk);
            }
         }
      }
      return result;
   }

   /**
    * Create compliance failure to report SPBM disabled
    */
   public static ComplianceResultImpl.ComplianceFailureImpl[] createSPBMDisabledFailure() {
      // Each call builds a new one-element array, so callers may modify the result.
      LocalizableMessageImpl l10Message = new LocalizableMessageImpl();
      l10Message.setKey("com.vmware.vim.sps.error.spbmDisabled");

      ComplianceResultImpl.ComplianceFailureImpl[] failure = new ComplianceResultImpl.ComplianceFailureImpl[1];
      failure[0] = new ComplianceResultImpl.ComplianceFailureImpl();
      failure[0].setFailureType("SPBM.Disabled");
      failure[0].setMessage(l10Message);

      return failure;
   }

   /**
    * Create generic compliance failure for capability mismatch
    */
   public static ComplianceResultImpl.ComplianceFailureImpl[] createCapabilityMismatchFailure() {
      LocalizableMessageImpl l10Message = new LocalizableMessageImpl();
      l10Message.setKey("com.vmware.vim.sps.error.capabilityMismatch");

      ComplianceResultImpl.ComplianceFailureImpl[] failure = new ComplianceResultImpl.ComplianceFailureImpl[1];
      failure[0] = new ComplianceResultImpl.ComplianceFailureImpl();
      failure[0].setFailureType("SPBM.CapabilityMismatch");
      failure[0].setMessage(l10Message);

      return failure;
   }

   /**
    * Stamps the current time and the non-compliant status, and sets entity to the VM for both VM
    * and disk results.
    */
   public static void fillNonCompliantResult(
            ManagedObjectReference profile,
            ManagedObjectReference vm,
            ComplianceResultImpl.ComplianceFailureImpl[] failure,
            ComplianceResultImpl complianceResult) {

      complianceResult.setCheckTime(Calendar.getInstance());
      complianceResult.setProfile(profile);
      complianceResult.setEntity(vm);
      complianceResult.setComplianceStatus(NONCOMPLIANT);
      complianceResult.setFailure(failure);
   }

   /**
    * Create a non-compliant result object for VM entity
    */
   public static ComplianceResultImpl createNonCompliantResultForVm(
            ManagedObjectReference profile,
            ManagedObjectReference vm,
            ComplianceResultImpl.ComplianceFailureImpl[] failure) {

      ComplianceResultImpl complianceResult = new ComplianceResultImpl();

      fillNonCompliantResult(profile, vm, failure, complianceResult);

      return complianceResult;
   }

   /**
    * Create a non-compliant result object for disk entity
    */
   public static ComplianceResultForVmDiskImpl createNonCompliantResultForDisk(
         ManagedObjectReference profile,
         VirtualMachineDisk disk,
         ComplianceResultImpl.ComplianceFailureImpl[] failure) {

      ComplianceResultForVmDiskImpl complianceResult = new ComplianceResultForVmDiskImpl();

      fillNonCompliantResult(
            profile, ((VirtualMachineDiskImpl)disk).getVm(), failure, complianceResult);
      complianceResult.setVmDisk((VirtualMachineDiskImpl)disk);

      return complianceResult;
   }
}

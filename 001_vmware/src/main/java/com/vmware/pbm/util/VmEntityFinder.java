/*
 * Collects the virtual machines and virtual disks on one datastore into a caller's map, keyed by
 * VM moid or by "moid:diskKey", each mapped to a ServerObjectRef. There are two independent ways
 * to do this. One sends two XQuery texts to a query service client and parses the XML answers
 * through resolveVmQueryResult into VmHome and VmdkInfo holders. The other reads datastore and VM
 * properties from the inventory and filters devices in Java. Neither path clears the map: the
 * query-service path keeps any entry already present, while the inventory path overwrites matching
 * keys.
 */
package com.vmware.pbm.util;

import com.ctc.wstx.stax.WstxInputFactory;
import com.vmware.pbm.qs.PBMQsClient;
import com.vmware.pbm.qs.QsUtils;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.fault.QsQueryException;
import com.vmware.vim.storage.common.vc.VcInventory;
import com.vmware.vim.storage.common.vc.VcInventoryFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmEntityFinder {
    private static Logger _logger = LoggerFactory.getLogger(VmEntityFinder.class);
    /**
     * Property paths read from the inventory for each VM: the home file path, whose bracketed part
     * names the datastore, and the device list scanned for disks.
     */
    private static final String SUMMARY_CONFIG_VM_PATH_NAME="summary.config.vmPathName";
    private static final String NAME="name";
    private static final String COLON = ":";
    private static final String CONFIG_HARDWARE_DEVICE = "config.hardware.device";
    /**
     * Element names emitted by the two XQuery texts below and matched by local name while parsing
     * their results.
     */
    private static final String VM = "vm";
    private static final String VMDKKEY= "vmdkkey";
    private static final String ITEM = "item";
    private static final String VMQSID = "vmqsid";

    /**
     * Mutable holder for one parsed result item; the parser fills moid and server guid from the
     * vmqsid element and the name from the vm element.
     */
    public static class VmHome {
        private String _vmName;
        private String _moId;
        private String _serverGuid;

        public String getVmName() {
            return _vmName;
        }
        public void setVmName(String vmName) {
            this._vmName = vmName;
        }
        public String getMoId() {
            return _moId;
        }
        public void setMoId(String id) {
            this._moId = id;
        }
        public String getServerGuid() {
            return _serverGuid;
        }
        public void setServerGuid(String serverGuid) {
            this._serverGuid = serverGuid;
        }
    }

    /**
     * Adds the disk key read from the vmdkkey element, so a disk entry can be keyed as moid plus
     * key.
     */
    public static class VmdkInfo extends VmHome {
        private String _vmdkKey;

        public VmdkInfo() {
        }
        public String getVmdkKey() {
            return _vmdkKey;
        }
        public void setVmdkKey(String vmdkKey) {
            this._vmdkKey = vmdkKey;
        }
    }

    /**
     * Streams one query answer and returns one holder per item element: VmdkInfo objects when
     * vmdkquery is true, VmHome otherwise. Fields are written into the most recently added holder,
     * so they belong to their item only by document order. Any failure becomes a QsQueryException,
     * and an answer with no items yields an empty list.
     */
    private static ArrayList<? extends VmHome> resolveVmQueryResult(InputStream in,  boolean vmdkquery)
                                                              throws QsQueryException {

        ArrayList<VmHome> result = new ArrayList<VmHome>();

        try {
            WstxInputFactory factory = new WstxInputFactory();
            // Coalescing makes the text after a start tag arrive as a single event, so one getText
            // call returns the whole value; external entities are not resolved.
            factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            VmHome currentVmObj = null;
            while (reader.hasNext()) {
                if (reader.isStartElement()) {
                    String localName = reader.getLocalName();
                    if (localName.equals(ITEM)) {
                        // The holder is appended before its child elements are read; later fields
                        // change it in place through currentVmObj.
                        currentVmObj = vmdkquery ? new VmdkInfo() : new VmHome();
                        result.add(currentVmObj);
                    } else if (localName.equals(VMQSID)) {
                        // Steps from the start tag onto its text content before reading it.
                        reader.next();
                        // The id is split on colons and needs at least five parts. Index 3 becomes
                        // the moid and index 4 the server guid, so a:b:c:vm-12:guid-1 gives moid
                        // vm-12 and guid guid-1; parts past index 4 are ignored.
                        String[] info = reader.getText().split(COLON);
                        if (info.length < 5) {
                            _logger.error("Invalid vm qs id" + reader.getText());
                            throw new QsQueryException("Invalid vm qs id" + reader.getText());
                        }
                        currentVmObj.setMoId(info[3]);
                        currentVmObj.setServerGuid(info[4]);
                    } else if (localName.equals(VM)) {
                        reader.next();
                        currentVmObj.setVmName(reader.getText());
                    } else if (vmdkquery && localName.equals(VMDKKEY)){
                        reader.next();
                        ((VmdkInfo)currentVmObj).setVmdkKey(reader.getText());
                    }
                }
                reader.next();
            }
        } catch (QsQueryException ex) {
            throw ex;
        } catch (Exception ex) {
            _logger.error("Got exception while resolving query result from QS: " + ex);
            throw new QsQueryException("Got exception while resolving query result from QS: ", ex);
        }
        return result;
    }

    /**
     * Fills entitiesMap for the datastore whose query-service id is given, running the VM-home
     * query and then the disk query. If either answer fails to parse, the failure is logged and
     * treated as an empty list, so the other kind of entity is still added. Keys already in the
     * map are skipped, never replaced.
     */
    public static void populateVmVmdkEntitiesOnDatastoreUsingIS(String datastore,
                                                           Map<String, ServerObjectRef> entitiesMap,
                                                           PBMQsClient _qsClient) {

        Map<String, Object> queryOptions = QsUtils.buildQueryOptions("vpx", null);
        // escape the id for use inside an XQuery string literal
        String escapedDatastore = datastore.replace("&", "&amp;").replace("\"", "&quot;");
        // The placeholder sits inside the let $dsid string literal of each query; in the disk
        // query the same value is also compared against each disk's backing datastore href.
        String vmhomequery =                                                                                                               VMHOMEQUERY.replace("%DATASTORE_UID%",escapedDatastore);
        if (_logger.isTraceEnabled()) {
            _logger.trace("Datastore to vmhome xdb Query is " + vmhomequery);
        }

        String vmdkquery =                                                                                                                VMDKQUERY.replace("%DATASTORE_UID%",escapedDatastore);
        if (_logger.isTraceEnabled()) {
            _logger.trace("Datastore to vmdk xdb Query is " + vmdkquery);
        }

        // The stream goes straight to the parser; if parsing throws, the list keeps the empty
        // default assigned on the next line.
        InputStream vmhomeis = _qsClient.executeNakedQueryWithOptions(vmhomequery, queryOptions);
        ArrayList<? extends VmHome> vmHomeList = new ArrayList<VmHome>();
        try {
            vmHomeList = resolveVmQueryResult(vmhomeis, false);
        } catch (QsQueryException ex) {
            _logger.error("Unable to process vmhome xdb query results ", ex);
        }

        InputStream vmdkis = _qsClient.executeNakedQueryWithOptions(vmdkquery, queryOptions);
        ArrayList<? extends VmHome> vmdkInfoList = new ArrayList<VmHome>();
        try {
            vmdkInfoList = resolveVmQueryResult(vmdkis, true);
        } catch (QsQueryException ex) {
            _logger.error("Unable to process vmdk xdb query results ", ex);
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug("datastore vmhome details start: ");
        }

        // Adds one virtualMachine reference per VM whose home is on this datastore, keyed by bare
        // moid.
        for (VmHome vmEntry : vmHomeList) {
            if (entitiesMap.containsKey(vmEntry.getMoId())) {
                continue;
            }

            if (_logger.isInfoEnabled()) {
                _logger.info("VM: " + vmEntry.getVmName()
                        + " id: " + vmEntry.getMoId()
                        + " server guid: " + vmEntry.getServerGuid());
            }

            ServerObjectRef entity = new ServerObjectRef(ServerObjectRef.ObjectType.virtualMachine.toString(),
                    vmEntry.getMoId(),
                    vmEntry.getServerGuid());
            entitiesMap.put(vmEntry.getMoId(), entity);
        }

        if (_logger.isInfoEnabled()) {
            _logger.info("populateVmVmdkEntitiesOnDatastore datastore vmhome details end and vmdk details start");
        }

        // A VM with several disks on this datastore appears once per disk. Each key is moid,
        // colon, disk key, so vm-12 and 2000 give vm-12:2000, and that same string is also the
        // reference's value.
        for (VmHome entry : vmdkInfoList) {
            // Lists parsed with vmdkquery set hold only VmdkInfo objects; the check guards the
            // downcast below.
            if (!(entry instanceof VmdkInfo)) {
                _logger.error("Expected vmdk object but got a vmhome instead " + entry);
                continue;
            }

            VmdkInfo vmEntry = (VmdkInfo)entry;
            String vmDiskKey = vmEntry.getMoId() + COLON + vmEntry.getVmdkKey();
            if (entitiesMap.containsKey(vmDiskKey)) {
                continue;
            }

            if (_logger.isInfoEnabled()) {
                _logger.info("VM: " + vmEntry.getVmName()
                        + " id: " + vmEntry.getMoId()
                        + " disk:" + vmEntry.getVmdkKey()
                        + " server guid: " + vmEntry.getServerGuid());
            }

            ServerObjectRef entity = new ServerObjectRef(ServerObjectRef.ObjectType.virtualDiskId.toString(),
                    vmDiskKey,
                    vmEntry.getServerGuid());
            entitiesMap.put(vmDiskKey, entity);
        }

        if (_logger.isInfoEnabled()) {
            _logger.info("populateVmVmdkEntitiesOnDatastore datastore vmdk details end");
        }
    }

    /**
     * Inventory-based variant: reads the datastore's name and VM list, then each VM's home path
     * and devices, and adds matches to entitiesMap, overwriting existing keys. A missing or
     * wrongly typed property is logged, and that datastore or VM is skipped without an exception.
     */
    public static void populateVmVmdkEntitiesOnDatastore(ManagedObjectReference datastoreMoref,
                                                           Map<String, ServerObjectRef> entitiesMap) {
        VcInventory vcInventory = VcInventoryFactory.getAdminConnInstance();
        Map<ManagedObjectReference, Map<String, Object>> result
                        = vcInventory.getProperties(Arrays.asList(datastoreMoref), Arrays.asList("vm", NAME));
        // A null property map for the datastore is handled the same as a missing name.
        Object obj = result.get(datastoreMoref) != null ? result.get(datastoreMoref).get(NAME) : null;
        if (obj != null && obj instanceof String) {
            String dsName = (String)obj;
            obj = result.get(datastoreMoref).get("vm");
            if (obj != null && obj instanceof ManagedObjectReference[]) {
                Map<ManagedObjectReference, Map<String, Object>> vmDeviceMapping
                        = vcInventory.getProperties(Arrays.asList((ManagedObjectReference[]) obj),
                        Arrays.asList(SUMMARY_CONFIG_VM_PATH_NAME,
                                      CONFIG_HARDWARE_DEVICE));
                for (Map.Entry<ManagedObjectReference, Map<String, Object>> entry : vmDeviceMapping.entrySet()) {
                    ManagedObjectReference ref = entry.getKey();
                    Map<String, Object> propertyValueMap = entry.getValue();
                    Object vmPathName = propertyValueMap.get(SUMMARY_CONFIG_VM_PATH_NAME);
                    if (vmPathName != null && vmPathName instanceof String) {
                        String vmPath = (String) vmPathName;
                        try {
                            // Keeps the text between the first [ and the first ], so "[ds1]
                            // vm/vm.vmx" gives ds1. When ] is missing, indexOf returns -1 and
                            // substring throws, which skips this VM.
                            vmPath = vmPath.substring(vmPath.indexOf('[')+1, vmPath.indexOf(']'));
                        } catch (IndexOutOfBoundsException e) {
                            _logger.error("Could not retrieve datastore name from vmPath : " +vmPathName);
                            continue;
                        }

                        // The comparison ignores case and the spaces around the bracketed name; a
                        // matching VM is keyed by bare moid.
                        if (dsName.equalsIgnoreCase(vmPath.trim())) {
                            entitiesMap.put(ref.getValue(), new ServerObjectRef(ServerObjectRef.ObjectType.virtualMachine.toString(), ref.getValue(), ref.getServerGuid()));
                        }
                        // Disks are examined whether or not the VM's home matched, so a VM homed
                        // elsewhere can still contribute disks backed by this datastore.
                        Object vdsObj = propertyValueMap.get(CONFIG_HARDWARE_DEVICE);
                        if (vdsObj != null && vdsObj instanceof VirtualDevice[]) {
                            VirtualDevice[] vds = (VirtualDevice[]) vdsObj;
                            for (VirtualDevice vd : vds) {
                                if (vd instanceof VirtualDisk) {
                                    if (vd.getBacking() != null &&
                                        vd.getBacking() instanceof VirtualDevice.FileBackingInfo) {
                                        VirtualDevice.FileBackingInfo bi = (VirtualDevice.FileBackingInfo) vd.getBacking();
                                        // Only the moref value is compared, not the server guid;
                                        // disk key 2000 on vm-12 becomes vm-12:2000.
                                        if (bi.getDatastore().getValue().equals(datastoreMoref.getValue())) {
                                            String vmDiskKey = ref.getValue() + COLON + vd.getKey();
                                            entitiesMap.put(vmDiskKey, new ServerObjectRef(ServerObjectRef.ObjectType.virtualDiskId.toString(), vmDiskKey, ref.getServerGuid()));
                                        }
                                    }
                                }
                            }
                        } else {
                            _logger.error("Could not retrieve datastores for vm : " + ref);
                        }
                    } else {
                        _logger.warn("Could not find vmPath for given vm : " + ref);
                    }
                }

                _logger.info("populateVmVmdkEntitiesOnDatastore datastore vmdk details end");
            } else {
                _logger.error("Could not fetch all VMs associated with given datastore : " + datastoreMoref);
            }
        } else {
            _logger.error("Could not fetch name of the given datastore : "+datastoreMoref);
        }
    }

    /**
     * For each VM listed by the datastore with the given query-service id, emits an item with the
     * VM's id and name, but only when the bracketed part of its vmPathName equals the datastore's
     * name.
     */
    private static final String VMHOMEQUERY =
        "(: Query name: pbm-query-MHOMEQUERY :)\n" +
        "declare default element namespace \"urn:vim25\";\n" +
            "declare namespace qs=\"urn:vmware:queryservice\";\n" +
            "declare namespace xlink=\"http://www.w3.org/1999/xlink\";\n\n" +
            "let $dsid := \"%DATASTORE_UID%\"\n" +
            "let $ds := //Datastore[@qs:id=$dsid]\n" +
            "for $dsvmref in $ds/vm/@xlink:href\n" +
              " let $vm := //VirtualMachine[@qs:id=$dsvmref]\n" +
              " let $vmHomeDatastore := data(substring-before(substring-after($vm/summary/config/vmPathName, \"[\"),\"]\")) \n" +
              " return\n" +
              " if ($vmHomeDatastore = $ds/name) then\n" +
                " <item>\n" +
                  " {\n" +
                      " <vmqsid>{data($dsvmref)}</vmqsid>,\n" +
                      " <vm>{data($vm/name)}</vm>\n" +
                  " }\n" +
                " </item>\n" +
              " else()";

    /**
     * Emits one item per VirtualDisk device whose backing datastore href equals the datastore id,
     * across every VM the datastore lists, carrying the VM id, name and device key.
     */
    private static final String VMDKQUERY =
        "(: Query name: pbm-query-VMDKQUERY :)\n" +
        "declare default element namespace \"urn:vim25\"; \n" +
        "declare namespace qs=\"urn:vmware:queryservice\"; \n" +
        "declare namespace xlink=\"http://www.w3.org/1999/xlink\"; \n" +
        "let $dsid := \"%DATASTORE_UID%\" \n" +
        "let $ds := //Datastore[@qs:id=$dsid]\n" +
        "for $dsvm in $ds/vm\n" +
        "let $dsvmref := $dsvm/@xlink:href\n" +
        "let $vm := //VirtualMachine[@qs:id=$dsvmref] \n" +
        "for $device in $vm/config/hardware/device[@xsi:type=\"VirtualDisk\"]\n" +
        "for $vmdkds in $device/backing/datastore[@xlink:href=$dsid]\n" +
        "return\n" +
        "<item> \n" +
           "{\n" +
           "<vmqsid>{data($dsvmref)}</vmqsid>,\n" +
           "<vm>{data($vm/name)}</vm>,\n" +
           "<vmdkkey>{data($device/key)}</vmdkkey>\n" +
           "}\n" +
        "</item>";

}

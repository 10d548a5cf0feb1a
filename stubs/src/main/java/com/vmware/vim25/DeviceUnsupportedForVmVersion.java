/*
 * Stand-in for the vim25 web-service fault type DeviceUnsupportedForVmVersion, the detail of
 * the VSLM client part's DeviceUnsupportedForVmVersionFaultMsg.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceUnsupportedForVmVersion")
public class DeviceUnsupportedForVmVersion extends VmConfigFault {

}

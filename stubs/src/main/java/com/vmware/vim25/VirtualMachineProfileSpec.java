/*
 * Stand-in for the vim25 web-service data type VirtualMachineProfileSpec, a storage policy spec
 * that the VSLM client part's policy and crypto updates send.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualMachineProfileSpec")
public class VirtualMachineProfileSpec extends DynamicData {

}

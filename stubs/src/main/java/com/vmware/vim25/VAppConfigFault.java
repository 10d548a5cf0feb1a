/*
 * Stand-in for the vSphere web-service (vim25) fault type VAppConfigFault, the base of
 * the PBM client's NoVmInVApp.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VAppConfigFault")
public class VAppConfigFault extends VimFault {

}

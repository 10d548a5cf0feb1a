/*
 * Stand-in for the vim25 web-service fault type VAppConfigFault, the base of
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

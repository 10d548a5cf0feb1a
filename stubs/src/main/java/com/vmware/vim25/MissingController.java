/*
 * Stand-in for the vim25 web-service fault type MissingController, the detail of the VSLM
 * client part's MissingControllerFaultMsg.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MissingController")
public class MissingController extends VmConfigFault {

}

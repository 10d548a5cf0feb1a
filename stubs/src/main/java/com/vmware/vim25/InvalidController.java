/*
 * Stand-in for the vim25 web-service fault type InvalidController, the detail of the VSLM
 * client part's InvalidControllerFaultMsg.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Lacks vim25's controllerKey field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidController")
public class InvalidController extends VmConfigFault {

}

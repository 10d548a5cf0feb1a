/*
 * Stand-in for the vim25 web-service fault type KeyNotFound, the detail of the VSLM client
 * part's KeyNotFoundFaultMsg.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Lacks vim25's key field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyNotFound")
public class KeyNotFound extends VimFault {

}

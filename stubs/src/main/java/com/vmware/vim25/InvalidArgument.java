/*
 * Stand-in for the vim25 web-service fault type InvalidArgument, the detail of the VSLM client
 * part's InvalidArgumentFaultMsg.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Lacks vim25's invalidProperty field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidArgument")
public class InvalidArgument extends RuntimeFault {

}

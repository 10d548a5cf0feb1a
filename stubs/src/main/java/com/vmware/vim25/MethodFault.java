/*
 * Stand-in for the vim25 web-service base fault type, written for this project's
 * JAX-WS client parts: the fault data that every *FaultMsg carries.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Lacks vim25's faultCause and faultMessage fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MethodFault")
public class MethodFault {

}

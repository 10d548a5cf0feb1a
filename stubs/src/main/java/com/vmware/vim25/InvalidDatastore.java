/*
 * Stand-in for the vim25 web-service fault type InvalidDatastore, the detail of the VSLM client
 * part's InvalidDatastoreFaultMsg.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Lacks vim25's datastore and name fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidDatastore")
public class InvalidDatastore extends VimFault {

}

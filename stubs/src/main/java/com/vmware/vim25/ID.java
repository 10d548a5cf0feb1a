/*
 * Stand-in for the vim25 web-service data type ID, the identifier of a virtual storage object
 * that the VSLM client part sends.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Lacks the id field that vim25's ID carries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ID")
public class ID extends DynamicData {

}

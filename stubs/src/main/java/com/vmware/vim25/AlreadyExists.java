/*
 * Stand-in for the vim25 web-service fault type AlreadyExists, the fault bean of the SMS
 * client's AlreadyExistsFaultMsg.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * No fields, unlike vim25's AlreadyExists, which carries name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlreadyExists")
public class AlreadyExists extends VimFault {

}

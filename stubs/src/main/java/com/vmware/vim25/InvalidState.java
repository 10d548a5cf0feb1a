/*
 * Stand-in for the vim25 web-service fault type InvalidState, the detail of the VSLM client
 * part's InvalidStateFaultMsg and the base of TaskInProgress.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidState")
public class InvalidState extends VimFault {

}

/*
 * Stand-in for the vim25 web-service fault type InvalidLogin, the detail of the VSLM client
 * part's InvalidLoginFaultMsg.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidLogin")
public class InvalidLogin extends VimFault {

}

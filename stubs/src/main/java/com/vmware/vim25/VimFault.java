/*
 * Stand-in for the vim25 web-service fault type VimFault: the base of the
 * vCenter faults that the client parts name.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VimFault")
public class VimFault extends MethodFault {

}

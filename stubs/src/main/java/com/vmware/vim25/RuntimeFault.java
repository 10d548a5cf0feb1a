/*
 * Stand-in for the vim25 web-service fault type RuntimeFault: the fault bean of the client
 * parts' RuntimeFaultFaultMsg and the base of the SMS client's ProviderConnectionFailed and
 * ProxyRegistrationFailed.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RuntimeFault")
public class RuntimeFault extends MethodFault {

}

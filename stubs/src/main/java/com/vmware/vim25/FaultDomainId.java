/*
 * Stand-in for the vim25 web-service data type FaultDomainId: the identifier of a fault
 * domain that the SMS client's QueryFaultDomain returns and QueryReplicationPeer takes.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * No fields, unlike vim25's FaultDomainId, which carries id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FaultDomainId")
public class FaultDomainId extends DynamicData {

}

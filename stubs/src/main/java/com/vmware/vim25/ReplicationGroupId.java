/*
 * Stand-in for the vim25 web-service data type ReplicationGroupId: the identifier of a
 * replication group that the SMS client's replication operations take.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Lacks vim25's faultDomainId and deviceGroupId fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplicationGroupId")
public class ReplicationGroupId extends DynamicData {

}

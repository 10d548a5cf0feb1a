/*
 * Stand-in for the vim25 web-service data type KeyValue, a metadata key/value pair of the VSLM
 * client part's VslmUpdateVStorageObjectMetadata request.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Lacks vim25's key and value fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyValue")
public class KeyValue extends DynamicData {

}

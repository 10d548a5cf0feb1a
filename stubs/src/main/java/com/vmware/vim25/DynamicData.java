/*
 * Stand-in for the vim25 web-service base data type, written for this project's
 * JAX-WS client parts: the base that every vim25 data object extends.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * No fields, unlike vim25's DynamicData, which carries dynamicType and dynamicProperty.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicData")
public class DynamicData {

}

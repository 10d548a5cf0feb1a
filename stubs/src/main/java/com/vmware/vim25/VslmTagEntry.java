/*
 * Stand-in for the vim25 web-service data type VslmTagEntry, a tag attached to a virtual
 * storage object, as the VSLM client part lists them.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Lacks vim25's tagName and parentCategoryName fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmTagEntry")
public class VslmTagEntry extends DynamicData {

}

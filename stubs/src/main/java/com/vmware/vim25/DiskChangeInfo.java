/*
 * Stand-in for the vim25 web-service data type DiskChangeInfo, the changed disk areas that the
 * VSLM client part's VslmQueryChangedDiskAreas returns.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * No fields, unlike vim25's DiskChangeInfo, which carries startOffset, length and changedArea.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiskChangeInfo")
public class DiskChangeInfo extends DynamicData {

}

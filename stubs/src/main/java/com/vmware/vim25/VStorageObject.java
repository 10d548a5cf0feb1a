/*
 * Stand-in for the vim25 web-service data type VStorageObject, the virtual storage object that
 * VslmRegisterDisk returns in the VSLM client part.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Lacks vim25's config field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VStorageObject")
public class VStorageObject extends DynamicData {

}

/*
 * Stand-in for the vim25 web-service data type VslmRelocateSpec, the relocation spec of the
 * VSLM client part's VslmRelocateVStorageObject request.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmRelocateSpec")
public class VslmRelocateSpec extends DynamicData {

}

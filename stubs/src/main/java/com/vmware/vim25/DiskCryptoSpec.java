/*
 * Stand-in for the vim25 web-service data type DiskCryptoSpec, the disk encryption spec of the
 * VSLM client part's VslmUpdateVstorageObjectCrypto request.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiskCryptoSpec")
public class DiskCryptoSpec extends DynamicData {

}

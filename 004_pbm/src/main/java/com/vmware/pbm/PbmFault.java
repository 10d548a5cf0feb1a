/*
 * Serves as the shared JAXB-bound base fault, extending MethodFault, from which the listed
 * specific faults derive.
 */
package com.vmware.pbm;

import com.vmware.vim25.MethodFault;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PbmFault")
@XmlSeeAlso({
    // Listing these subclasses lets JAXB bind each of them wherever a PbmFault is expected.
    PbmDuplicateName.class,
    PbmFaultProfileStorageFault.class,
    PbmResourceInUse.class,
    PbmAlreadyExists.class,
    PbmFaultNotFound.class,
    PbmCompatibilityCheckFault.class
})
public class PbmFault
    extends MethodFault
{


}

package com.vmware.pbm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PbmFaultProfileStorageFault complex type, a {@link PbmFault}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PbmFaultProfileStorageFault")
public class PbmFaultProfileStorageFault
    extends PbmFault
{


}

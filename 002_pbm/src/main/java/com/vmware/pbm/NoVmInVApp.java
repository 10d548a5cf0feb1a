package com.vmware.pbm;

import com.vmware.vim25.VAppConfigFault;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Thrown when no vm comes in vApp to be configured.
 *
 *
 * <p>Java class for NoVmInVApp complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="NoVmInVApp"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:vim25}VAppConfigFault"&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NoVmInVApp")
public class NoVmInVApp
    extends VAppConfigFault
{


}

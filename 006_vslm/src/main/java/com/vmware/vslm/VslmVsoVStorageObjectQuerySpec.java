package com.vmware.vslm;

import com.vmware.vim25.DynamicData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One query criterion of VslmListVStorageObjectForSpec.
 * 
 * <p>Java class for VslmVsoVStorageObjectQuerySpec complex type.
 * It holds no elements of its own here, since no line of this part reads or writes any.
 * 
 * <pre>
 * &lt;complexType name="VslmVsoVStorageObjectQuerySpec"&gt;
 * &lt;complexContent&gt;
 * &lt;extension base="{urn:vim25}DynamicData"&gt;
 * &lt;/extension&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmVsoVStorageObjectQuerySpec")
public class VslmVsoVStorageObjectQuerySpec
    extends DynamicData
{


}

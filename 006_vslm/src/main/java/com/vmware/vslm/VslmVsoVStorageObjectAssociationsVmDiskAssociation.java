package com.vmware.vslm;

import com.vmware.vim25.DynamicData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One VM disk association of a virtual storage object, an item of {@link
 * ArrayOfVslmVsoVStorageObjectAssociationsVmDiskAssociation}.
 * 
 * <p>Java class for VslmVsoVStorageObjectAssociationsVmDiskAssociation complex type.
 * It holds no elements of its own here, since no line of this part reads or writes any.
 * 
 * <pre>
 * &lt;complexType name="VslmVsoVStorageObjectAssociationsVmDiskAssociation"&gt;
 * &lt;complexContent&gt;
 * &lt;extension base="{urn:vim25}DynamicData"&gt;
 * &lt;/extension&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmVsoVStorageObjectAssociationsVmDiskAssociation")
public class VslmVsoVStorageObjectAssociationsVmDiskAssociation
    extends DynamicData
{


}

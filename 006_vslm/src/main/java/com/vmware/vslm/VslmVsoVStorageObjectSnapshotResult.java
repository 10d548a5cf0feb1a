package com.vmware.vslm;

import com.vmware.vim25.DynamicData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The result for one snapshot of a virtual storage object, an item of {@link
 * ArrayOfVslmVsoVStorageObjectSnapshotResult}.
 * 
 * <p>Java class for VslmVsoVStorageObjectSnapshotResult complex type.
 * It holds no elements of its own here, since no line of this part reads or writes any.
 * 
 * <pre>
 * &lt;complexType name="VslmVsoVStorageObjectSnapshotResult"&gt;
 * &lt;complexContent&gt;
 * &lt;extension base="{urn:vim25}DynamicData"&gt;
 * &lt;/extension&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmVsoVStorageObjectSnapshotResult")
public class VslmVsoVStorageObjectSnapshotResult
    extends DynamicData
{


}

package com.vmware.vslm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayOfVslmVsoVStorageObjectSnapshotResult complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVslmVsoVStorageObjectSnapshotResult", propOrder = {
    "vslmVsoVStorageObjectSnapshotResult"
})
public class ArrayOfVslmVsoVStorageObjectSnapshotResult {

    // Each item is one repeated VslmVsoVStorageObjectSnapshotResult element; the element name has
    // to match the schema for items to be read back.
    @XmlElement(name = "VslmVsoVStorageObjectSnapshotResult")
    protected List<VslmVsoVStorageObjectSnapshotResult> vslmVsoVStorageObjectSnapshotResult;

    /**
     * Gets the value of the vslmVsoVStorageObjectSnapshotResult property.
     * 
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVslmVsoVStorageObjectSnapshotResult().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link VslmVsoVStorageObjectSnapshotResult }
     * 
     */
    public List<VslmVsoVStorageObjectSnapshotResult> getVslmVsoVStorageObjectSnapshotResult() {
        // The list is created lazily, so this never returns null. Callers change the contents
        // through the returned list, which is the field itself.
        if (vslmVsoVStorageObjectSnapshotResult == null) {
            vslmVsoVStorageObjectSnapshotResult = new ArrayList<VslmVsoVStorageObjectSnapshotResult>();
        }
        return this.vslmVsoVStorageObjectSnapshotResult;
    }

}

package com.vmware.vslm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayOfVslmVsoVStorageObjectAssociationsVmDiskAssociation complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVslmVsoVStorageObjectAssociationsVmDiskAssociation", propOrder = {
    "vslmVsoVStorageObjectAssociationsVmDiskAssociation"
})
public class ArrayOfVslmVsoVStorageObjectAssociationsVmDiskAssociation {

    // Each item is one repeated VslmVsoVStorageObjectAssociationsVmDiskAssociation element; the
    // element name must match the schema exactly or items are dropped when read.
    @XmlElement(name = "VslmVsoVStorageObjectAssociationsVmDiskAssociation")
    protected List<VslmVsoVStorageObjectAssociationsVmDiskAssociation> vslmVsoVStorageObjectAssociationsVmDiskAssociation;

    /**
     * Gets the value of the vslmVsoVStorageObjectAssociationsVmDiskAssociation property.
     * 
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVslmVsoVStorageObjectAssociationsVmDiskAssociation().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link VslmVsoVStorageObjectAssociationsVmDiskAssociation }
     * 
     */
    public List<VslmVsoVStorageObjectAssociationsVmDiskAssociation> getVslmVsoVStorageObjectAssociationsVmDiskAssociation() {
        // The list is created on first access, so this never returns null. Callers change the
        // contents through the returned live list, because there is no setter.
        if (vslmVsoVStorageObjectAssociationsVmDiskAssociation == null) {
            vslmVsoVStorageObjectAssociationsVmDiskAssociation = new ArrayList<VslmVsoVStorageObjectAssociationsVmDiskAssociation>();
        }
        return this.vslmVsoVStorageObjectAssociationsVmDiskAssociation;
    }

}

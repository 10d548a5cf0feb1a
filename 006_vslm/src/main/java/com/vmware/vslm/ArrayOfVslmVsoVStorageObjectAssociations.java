package com.vmware.vslm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayOfVslmVsoVStorageObjectAssociations complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVslmVsoVStorageObjectAssociations", propOrder = {
    "vslmVsoVStorageObjectAssociations"
})
public class ArrayOfVslmVsoVStorageObjectAssociations {

    // Each item is written as a repeated VslmVsoVStorageObjectAssociations element; an empty list
    // writes no elements.
    @XmlElement(name = "VslmVsoVStorageObjectAssociations")
    protected List<VslmVsoVStorageObjectAssociations> vslmVsoVStorageObjectAssociations;

    /**
     * Gets the value of the vslmVsoVStorageObjectAssociations property.
     * 
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVslmVsoVStorageObjectAssociations().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link VslmVsoVStorageObjectAssociations }
     * 
     */
    public List<VslmVsoVStorageObjectAssociations> getVslmVsoVStorageObjectAssociations() {
        // The list is created lazily, so this never returns null. The returned list is the field
        // itself, so adding to it is how items get set.
        if (vslmVsoVStorageObjectAssociations == null) {
            vslmVsoVStorageObjectAssociations = new ArrayList<VslmVsoVStorageObjectAssociations>();
        }
        return this.vslmVsoVStorageObjectAssociations;
    }

}

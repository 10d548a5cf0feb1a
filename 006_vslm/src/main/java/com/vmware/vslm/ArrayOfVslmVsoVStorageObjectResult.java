package com.vmware.vslm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayOfVslmVsoVStorageObjectResult complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVslmVsoVStorageObjectResult", propOrder = {
    "vslmVsoVStorageObjectResult"
})
public class ArrayOfVslmVsoVStorageObjectResult {

    // Each item is written as a repeated VslmVsoVStorageObjectResult element; zero items means no
    // elements are written.
    @XmlElement(name = "VslmVsoVStorageObjectResult")
    protected List<VslmVsoVStorageObjectResult> vslmVsoVStorageObjectResult;

    /**
     * Gets the value of the vslmVsoVStorageObjectResult property.
     * 
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVslmVsoVStorageObjectResult().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link VslmVsoVStorageObjectResult }
     * 
     */
    public List<VslmVsoVStorageObjectResult> getVslmVsoVStorageObjectResult() {
        // The list is created on first access, so this never returns null even when the response
        // held no items. The returned list is live.
        if (vslmVsoVStorageObjectResult == null) {
            vslmVsoVStorageObjectResult = new ArrayList<VslmVsoVStorageObjectResult>();
        }
        return this.vslmVsoVStorageObjectResult;
    }

}

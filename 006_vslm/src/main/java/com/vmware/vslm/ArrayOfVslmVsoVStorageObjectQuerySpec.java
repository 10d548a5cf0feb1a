package com.vmware.vslm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayOfVslmVsoVStorageObjectQuerySpec complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVslmVsoVStorageObjectQuerySpec", propOrder = {
    "vslmVsoVStorageObjectQuerySpec"
})
public class ArrayOfVslmVsoVStorageObjectQuerySpec {

    // Each item is one repeated VslmVsoVStorageObjectQuerySpec element; order in the list is kept
    // in the XML.
    @XmlElement(name = "VslmVsoVStorageObjectQuerySpec")
    protected List<VslmVsoVStorageObjectQuerySpec> vslmVsoVStorageObjectQuerySpec;

    /**
     * Gets the value of the vslmVsoVStorageObjectQuerySpec property.
     * 
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVslmVsoVStorageObjectQuerySpec().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link VslmVsoVStorageObjectQuerySpec }
     * 
     */
    public List<VslmVsoVStorageObjectQuerySpec> getVslmVsoVStorageObjectQuerySpec() {
        // The list is created lazily, so this never returns null. Adding to the returned list
        // fills the request, since it is the field itself and there is no setter.
        if (vslmVsoVStorageObjectQuerySpec == null) {
            vslmVsoVStorageObjectQuerySpec = new ArrayList<VslmVsoVStorageObjectQuerySpec>();
        }
        return this.vslmVsoVStorageObjectQuerySpec;
    }

}

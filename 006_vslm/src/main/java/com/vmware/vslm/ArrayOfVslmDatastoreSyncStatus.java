package com.vmware.vslm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayOfVslmDatastoreSyncStatus complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVslmDatastoreSyncStatus", propOrder = {
    "vslmDatastoreSyncStatus"
})
public class ArrayOfVslmDatastoreSyncStatus {

    // Each list item is written as a repeated VslmDatastoreSyncStatus element with no wrapper
    // element of its own.
    @XmlElement(name = "VslmDatastoreSyncStatus")
    protected List<VslmDatastoreSyncStatus> vslmDatastoreSyncStatus;

    /**
     * Gets the value of the vslmDatastoreSyncStatus property.
     * 
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVslmDatastoreSyncStatus().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link VslmDatastoreSyncStatus }
     * 
     */
    public List<VslmDatastoreSyncStatus> getVslmDatastoreSyncStatus() {
        // The list is created lazily, so callers never get null, even when no element was read.
        // Adding to the returned list changes this object, because it is the live field.
        if (vslmDatastoreSyncStatus == null) {
            vslmDatastoreSyncStatus = new ArrayList<VslmDatastoreSyncStatus>();
        }
        return this.vslmDatastoreSyncStatus;
    }

}

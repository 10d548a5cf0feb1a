package com.vmware.vslm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayOfVslmQueryDatastoreInfoResult complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVslmQueryDatastoreInfoResult", propOrder = {
    "vslmQueryDatastoreInfoResult"
})
public class ArrayOfVslmQueryDatastoreInfoResult {

    // Each item becomes one repeated VslmQueryDatastoreInfoResult element.
    @XmlElement(name = "VslmQueryDatastoreInfoResult")
    protected List<VslmQueryDatastoreInfoResult> vslmQueryDatastoreInfoResult;

    /**
     * Gets the value of the vslmQueryDatastoreInfoResult property.
     * 
     * 
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVslmQueryDatastoreInfoResult().add(newItem);
     * </pre>
     * 
     * 
     * Objects of the following type(s) are allowed in the list {@link VslmQueryDatastoreInfoResult }
     * 
     */
    public List<VslmQueryDatastoreInfoResult> getVslmQueryDatastoreInfoResult() {
        // The list is created on first access, so this never returns null. The caller gets the
        // live list, so edits made through it are what gets marshalled.
        if (vslmQueryDatastoreInfoResult == null) {
            vslmQueryDatastoreInfoResult = new ArrayList<VslmQueryDatastoreInfoResult>();
        }
        return this.vslmQueryDatastoreInfoResult;
    }

}

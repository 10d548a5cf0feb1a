package com.vmware.vslm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "VslmQueryGlobalCatalogSyncStatusResponse")
public class VslmQueryGlobalCatalogSyncStatusResponse {

    // There is one VslmDatastoreSyncStatus per returnval element, in document order. The list may
    // be empty when no elements arrive.
    protected List<VslmDatastoreSyncStatus> returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the returnval property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getReturnval().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link VslmDatastoreSyncStatus }
     * 
     * 
     */
    public List<VslmDatastoreSyncStatus> getReturnval() {
        // The list is created on first access so callers can add entries without null checks.
        // There is no setter to replace it.
        if (returnval == null) {
            returnval = new ArrayList<VslmDatastoreSyncStatus>();
        }
        return this.returnval;
    }

}

package com.vmware.vslm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "VslmQueryGlobalCatalogSyncStatusForDatastoreResponse")
public class VslmQueryGlobalCatalogSyncStatusForDatastoreResponse {

    // This response holds a single status, unlike the list returned by the catalog-wide query. A
    // missing returnval leaves this null, since the field carries no required marker.
    protected VslmDatastoreSyncStatus returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link VslmDatastoreSyncStatus }
     *     
     */
    public VslmDatastoreSyncStatus getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link VslmDatastoreSyncStatus }
     *     
     */
    public void setReturnval(VslmDatastoreSyncStatus value) {
        this.returnval = value;
    }

}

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
@XmlRootElement(name = "VslmListVStorageObjectForSpecResponse")
public class VslmListVStorageObjectForSpecResponse {

    // This field is not marked required, so a response without a returnval element leaves it null;
    // check before use. The wrapper element name comes from XmlRootElement, since the type itself
    // is anonymous.
    protected VslmVsoVStorageObjectQueryResult returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link VslmVsoVStorageObjectQueryResult }
     *     
     */
    public VslmVsoVStorageObjectQueryResult getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link VslmVsoVStorageObjectQueryResult }
     *     
     */
    public void setReturnval(VslmVsoVStorageObjectQueryResult value) {
        this.returnval = value;
    }

}

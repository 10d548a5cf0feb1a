package com.vmware.vslm;

import com.vmware.vim25.ManagedObjectReference;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VslmQueryGlobalCatalogSyncStatusForDatastoreRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmQueryGlobalCatalogSyncStatusForDatastoreRequestType", propOrder = {
    "_this",
    "datastoreURL"
})
public class VslmQueryGlobalCatalogSyncStatusForDatastoreRequestType {

    // This element is required, and it is serialised first because propOrder puts it before
    // datastoreURL.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // It is spelled datastoreURL, unlike datastoreUrl in VslmQueryDatastoreInfoRequestType. The
    // field name is the element name, so aligning the two spellings would change what is sent. The
    // String is not parsed or checked here.
    @XmlElement(required = true)
    protected String datastoreURL;

    /**
     * Gets the value of the this property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    /**
     * Gets the value of the datastoreURL property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatastoreURL() {
        return datastoreURL;
    }

    /**
     * Sets the value of the datastoreURL property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatastoreURL(String value) {
        this.datastoreURL = value;
    }

}

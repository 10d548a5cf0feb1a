package com.vmware.vslm;

import com.vmware.vim25.ID;
import com.vmware.vim25.ManagedObjectReference;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <pre>
 * &amp;lt;complexType name="VslmSyncDatastoreRequestType"&amp;gt;
 * &amp;lt;complexContent&amp;gt;
 * &amp;lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&amp;gt;
 * &amp;lt;sequence&amp;gt;
 * &amp;lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/&amp;gt;
 * &amp;lt;element name="datastoreUrl" type="{http://www.w3.org/2001/XMLSchema}string"/&amp;gt;
 * &amp;lt;element name="fullSync" type="{http://www.w3.org/2001/XMLSchema}boolean"/&amp;gt;
 * &amp;lt;element name="fcdId" type="{urn:vim25}ID" minOccurs="0"/&amp;gt;
 * &amp;lt;/sequence&amp;gt;
 * &amp;lt;/restriction&amp;gt;
 * &amp;lt;/complexContent&amp;gt;
 * &amp;lt;/complexType&amp;gt;
 * &lt;p><pre>&lt;complexType name="VslmSyncDatastoreRequestType"&gt;
 * &lt;complexContent&gt;
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 * &lt;sequence&gt;
 * &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/&gt;
 * &lt;element name="datastoreUrl" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 * &lt;element name="fullSync" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 * &lt;element name="fcdId" type="{urn:vim25}ID" minOccurs="0"/&gt;
 * &lt;/sequence&gt;
 * &lt;/restriction&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmSyncDatastoreRequestType", propOrder = {
    "_this",
    "datastoreUrl",
    "fullSync",
    "fcdId"
})
public class VslmSyncDatastoreRequestType {

    // The field order must stay as the propOrder lists it, to match the schema sequence.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    @XmlElement(required = true)
    protected String datastoreUrl;
    // As a primitive, this field cannot be absent. If it is never set, false is sent, which means
    // a sync that is not full.
    protected boolean fullSync;
    // Optional. When it is null, the element is left out of the request.
    protected ID fcdId;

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
     * Gets the value of the datastoreUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatastoreUrl() {
        // Null until it is set, even though the element is required.
        return datastoreUrl;
    }

    /**
     * Sets the value of the datastoreUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatastoreUrl(String value) {
        this.datastoreUrl = value;
    }

    /**
     * Gets the value of the fullSync property.
     * 
     */
    public boolean isFullSync() {
        return fullSync;
    }

    /**
     * Sets the value of the fullSync property.
     * 
     */
    public void setFullSync(boolean value) {
        this.fullSync = value;
    }

    /**
     * Gets the value of the fcdId property.
     * 
     * @return
     *     possible object is
     *     {@link ID }
     *     
     */
    public ID getFcdId() {
        return fcdId;
    }

    /**
     * Sets the value of the fcdId property.
     * 
     * @param value
     *     allowed object is
     *     {@link ID }
     *     
     */
    public void setFcdId(ID value) {
        this.fcdId = value;
    }

}

package com.vmware.vslm;

import com.vmware.vim25.ManagedObjectReference;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VslmLoginByTokenRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmLoginByTokenRequestType", propOrder = {
    "_this",
    "delegatedTokenXml"
})
public class VslmLoginByTokenRequestType {

    // Both elements are required by the annotation, but nothing in this class checks that. JAXB
    // leaves a null field out of the XML rather than failing here.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The token is a plain String, so markup inside it is escaped on marshal and travels as text,
    // not as nested elements.
    @XmlElement(required = true)
    protected String delegatedTokenXml;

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
     * Gets the value of the delegatedTokenXml property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDelegatedTokenXml() {
        return delegatedTokenXml;
    }

    /**
     * Sets the value of the delegatedTokenXml property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDelegatedTokenXml(String value) {
        this.delegatedTokenXml = value;
    }

}

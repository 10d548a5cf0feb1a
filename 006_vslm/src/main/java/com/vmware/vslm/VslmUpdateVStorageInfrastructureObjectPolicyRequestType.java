package com.vmware.vslm;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VslmInfrastructureObjectPolicySpec;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <pre>
 * &amp;lt;complexType name="VslmUpdateVStorageInfrastructureObjectPolicyRequestType"&amp;gt;
 * &amp;lt;complexContent&amp;gt;
 * &amp;lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&amp;gt;
 * &amp;lt;sequence&amp;gt;
 * &amp;lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/&amp;gt;
 * &amp;lt;element name="spec" type="{urn:vim25}VslmInfrastructureObjectPolicySpec"/&amp;gt;
 * &amp;lt;/sequence&amp;gt;
 * &amp;lt;/restriction&amp;gt;
 * &amp;lt;/complexContent&amp;gt;
 * &amp;lt;/complexType&amp;gt;
 * &lt;p><pre>&lt;complexType name="VslmUpdateVStorageInfrastructureObjectPolicyRequestType"&gt;
 * &lt;complexContent&gt;
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 * &lt;sequence&gt;
 * &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/&gt;
 * &lt;element name="spec" type="{urn:vim25}VslmInfrastructureObjectPolicySpec"/&gt;
 * &lt;/sequence&gt;
 * &lt;/restriction&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmUpdateVStorageInfrastructureObjectPolicyRequestType", propOrder = {
    "_this",
    "spec"
})
public class VslmUpdateVStorageInfrastructureObjectPolicyRequestType {

    // Both fields are required. Elements are written in propOrder order, with _this first.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The spec type comes from the vim25 package, not vslm, so the two namespaces mix in one
    // request.
    @XmlElement(required = true)
    protected VslmInfrastructureObjectPolicySpec spec;

    /**
     * Gets the value of the this property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        // Null until it is set or unmarshalled.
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
     * Gets the value of the spec property.
     * 
     * @return
     *     possible object is
     *     {@link VslmInfrastructureObjectPolicySpec }
     *     
     */
    public VslmInfrastructureObjectPolicySpec getSpec() {
        return spec;
    }

    /**
     * Sets the value of the spec property.
     * 
     * @param value
     *     allowed object is
     *     {@link VslmInfrastructureObjectPolicySpec }
     *     
     */
    public void setSpec(VslmInfrastructureObjectPolicySpec value) {
        // Stored as given, with no copy and no null check.
        this.spec = value;
    }

}

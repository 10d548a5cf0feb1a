package com.vmware.vslm;

import com.vmware.vim25.ID;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VslmRelocateSpec;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VslmRelocateVStorageObjectRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmRelocateVStorageObjectRequestType", propOrder = {
    "_this",
    "id",
    "spec"
})
public class VslmRelocateVStorageObjectRequestType {

    // All three elements are required and sent in propOrder order: _this, id, spec. Renaming a
    // field means updating that list too.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The ID is held by reference, so changes made to it after setId are seen when this request is
    // marshalled.
    @XmlElement(required = true)
    protected ID id;
    // VslmRelocateSpec comes from the vim25 package, not this one, while the request type itself
    // lives here, so the import must stay.
    @XmlElement(required = true)
    protected VslmRelocateSpec spec;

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
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link ID }
     *     
     */
    public ID getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link ID }
     *     
     */
    public void setId(ID value) {
        this.id = value;
    }

    /**
     * Gets the value of the spec property.
     * 
     * @return
     *     possible object is
     *     {@link VslmRelocateSpec }
     *     
     */
    public VslmRelocateSpec getSpec() {
        return spec;
    }

    /**
     * Sets the value of the spec property.
     * 
     * @param value
     *     allowed object is
     *     {@link VslmRelocateSpec }
     *     
     */
    public void setSpec(VslmRelocateSpec value) {
        this.spec = value;
    }

}

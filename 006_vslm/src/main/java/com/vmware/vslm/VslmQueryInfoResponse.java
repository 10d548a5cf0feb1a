package com.vmware.vslm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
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
@XmlRootElement(name = "VslmQueryInfoResponse")
public class VslmQueryInfoResponse {

    // The field is required per the annotation, but unmarshalling without schema validation can
    // still leave it null if the element is absent. Callers should check before use.
    @XmlElement(required = true)
    protected VslmTaskInfo returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link VslmTaskInfo }
     *     
     */
    public VslmTaskInfo getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link VslmTaskInfo }
     *     
     */
    public void setReturnval(VslmTaskInfo value) {
        this.returnval = value;
    }

}

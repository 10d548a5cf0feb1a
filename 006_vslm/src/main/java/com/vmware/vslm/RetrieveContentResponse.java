package com.vmware.vslm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="returnval" type="{urn:vslm}VslmServiceInstanceContent"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "RetrieveContentResponse")
public class RetrieveContentResponse {

    // The schema requires returnval, but nothing here enforces it, so a response built by hand can
    // still hold null.
    @XmlElement(required = true)
    protected VslmServiceInstanceContent returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link VslmServiceInstanceContent }
     *     
     */
    public VslmServiceInstanceContent getReturnval() {
        // Returns null if the response carried no returnval element or the setter was never
        // called.
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link VslmServiceInstanceContent }
     *     
     */
    public void setReturnval(VslmServiceInstanceContent value) {
        // The value is stored as given; no copy is made and null is accepted.
        this.returnval = value;
    }

}

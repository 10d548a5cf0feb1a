package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 
 * <p>Java class for ArrayOfRecoveredDevice complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfRecoveredDevice">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="RecoveredDevice" type="{urn:sms}RecoveredDevice" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRecoveredDevice", propOrder = {
    "recoveredDevice"
})
public class ArrayOfRecoveredDevice {

    // This maps the field to the schema element "RecoveredDevice". Without it the XML name would
    // follow the field name.
    @XmlElement(name = "RecoveredDevice")
    protected List<RecoveredDevice> recoveredDevice;

    /**
     * Gets the value of the recoveredDevice property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the recoveredDevice property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRecoveredDevice().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RecoveredDevice }
     * 
     * 
     */
    public List<RecoveredDevice> getRecoveredDevice() {
        // This is lazy creation, so callers always get a list. A list left empty emits no
        // elements.
        if (recoveredDevice == null) {
            recoveredDevice = new ArrayList<RecoveredDevice>();
        }
        // This returns the live list rather than a copy.
        return this.recoveredDevice;
    }

}

package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * This data object type contains a list of StorageAlarm objects.
 * 
 * <p>Java class for ArrayOfStorageAlarm complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfStorageAlarm">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="StorageAlarm" type="{urn:sms}StorageAlarm" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfStorageAlarm", propOrder = {
    "storageAlarm"
})
public class ArrayOfStorageAlarm {

    // This ties the field to the capitalized element "StorageAlarm". Without it JAXB would use the
    // lowercase field name.
    @XmlElement(name = "StorageAlarm")
    protected List<StorageAlarm> storageAlarm;

    /**
     * Gets the value of the storageAlarm property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the storageAlarm property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStorageAlarm().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StorageAlarm }
     * 
     * 
     */
    public List<StorageAlarm> getStorageAlarm() {
        // The list is created on first use, so the getter always returns a list. An empty list
        // emits no StorageAlarm elements.
        if (storageAlarm == null) {
            storageAlarm = new ArrayList<StorageAlarm>();
        }
        // This is the same live instance on each call.
        return this.storageAlarm;
    }

}

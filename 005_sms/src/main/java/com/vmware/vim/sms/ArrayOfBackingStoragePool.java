package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of BackingStoragePools.
 * 
 * <p>Java class for ArrayOfBackingStoragePool complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfBackingStoragePool">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="BackingStoragePool" type="{urn:sms}BackingStoragePool" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfBackingStoragePool", propOrder = {
    "backingStoragePool"
})
public class ArrayOfBackingStoragePool {

    // The element name is capitalized to match the schema. Without this annotation JAXB would use
    // the field name "backingStoragePool", and schema-conforming XML would no longer bind.
    @XmlElement(name = "BackingStoragePool")
    protected List<BackingStoragePool> backingStoragePool;

    /**
     * Gets the value of the backingStoragePool property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the backingStoragePool property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBackingStoragePool().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link BackingStoragePool }
     * 
     * 
     */
    public List<BackingStoragePool> getBackingStoragePool() {
        // The list is created lazily, so this getter never returns null. JAXB itself uses the
        // field, so an unread instance still holds null.
        if (backingStoragePool == null) {
            backingStoragePool = new ArrayList<BackingStoragePool>();
        }
        // This is the live list, not a copy. Changes to it change what is marshalled.
        return this.backingStoragePool;
    }

}

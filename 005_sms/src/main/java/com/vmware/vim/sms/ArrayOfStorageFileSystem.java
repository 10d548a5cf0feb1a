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
 * <p>Java class for ArrayOfStorageFileSystem complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfStorageFileSystem">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="StorageFileSystem" type="{urn:sms}StorageFileSystem" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfStorageFileSystem", propOrder = {
    "storageFileSystem"
})
public class ArrayOfStorageFileSystem {

    // The annotation maps the field to the element "StorageFileSystem", not to the field's own
    // name.
    @XmlElement(name = "StorageFileSystem")
    protected List<StorageFileSystem> storageFileSystem;

    /**
     * Gets the value of the storageFileSystem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the storageFileSystem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStorageFileSystem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StorageFileSystem }
     * 
     * 
     */
    public List<StorageFileSystem> getStorageFileSystem() {
        // The getter creates the list when absent, so it never returns null. Until then the field
        // itself may be null.
        if (storageFileSystem == null) {
            storageFileSystem = new ArrayList<StorageFileSystem>();
        }
        // This returns the live list shared with the object.
        return this.storageFileSystem;
    }

}

package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to contain an array of storage container mappings
 * 
 * <p>Java class for ArrayOfStorageContainer complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfStorageContainer">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="StorageContainer" type="{urn:sms}StorageContainer" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfStorageContainer", propOrder = {
    "storageContainer"
})
public class ArrayOfStorageContainer {

    // This binds the field to the capitalized element "StorageContainer" required by the schema.
    @XmlElement(name = "StorageContainer")
    protected List<StorageContainer> storageContainer;

    /**
     * Gets the value of the storageContainer property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the storageContainer property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStorageContainer().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StorageContainer }
     * 
     * 
     */
    public List<StorageContainer> getStorageContainer() {
        // The list is created on first access, so zero containers still gives an empty, non-null
        // list.
        if (storageContainer == null) {
            storageContainer = new ArrayList<StorageContainer>();
        }
        // Edits through this list change what gets marshalled.
        return this.storageContainer;
    }

}

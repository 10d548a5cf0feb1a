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
 * <p>Java class for ArrayOfStorageArray complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfStorageArray">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="StorageArray" type="{urn:sms}StorageArray" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfStorageArray", propOrder = {
    "storageArray"
})
public class ArrayOfStorageArray {

    // This maps the field to the schema element "StorageArray". Removing the annotation changes
    // the XML name.
    @XmlElement(name = "StorageArray")
    protected List<StorageArray> storageArray;

    /**
     * Gets the value of the storageArray property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the storageArray property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStorageArray().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StorageArray }
     * 
     * 
     */
    public List<StorageArray> getStorageArray() {
        // This lazy initialization means callers never see null from this getter.
        if (storageArray == null) {
            storageArray = new ArrayList<StorageArray>();
        }
        // This returns the object's own list, not a snapshot.
        return this.storageArray;
    }

}

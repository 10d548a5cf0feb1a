package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to contain an array of related storage array mappings.
 * 
 * <p>Java class for ArrayOfRelatedStorageArray complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfRelatedStorageArray">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="RelatedStorageArray" type="{urn:sms}RelatedStorageArray" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRelatedStorageArray", propOrder = {
    "relatedStorageArray"
})
public class ArrayOfRelatedStorageArray {

    // The annotation ties the field to the element "RelatedStorageArray". Renaming the field does
    // not affect the XML while this stays in place.
    @XmlElement(name = "RelatedStorageArray")
    protected List<RelatedStorageArray> relatedStorageArray;

    /**
     * Gets the value of the relatedStorageArray property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the relatedStorageArray property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRelatedStorageArray().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RelatedStorageArray }
     * 
     * 
     */
    public List<RelatedStorageArray> getRelatedStorageArray() {
        // The getter creates an empty list when none exists, so callers need no null check.
        if (relatedStorageArray == null) {
            relatedStorageArray = new ArrayList<RelatedStorageArray>();
        }
        // This is the live list, shared with the object.
        return this.relatedStorageArray;
    }

}

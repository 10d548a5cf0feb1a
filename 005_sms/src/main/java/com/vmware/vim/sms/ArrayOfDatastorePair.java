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
 * <p>Java class for ArrayOfDatastorePair complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfDatastorePair">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DatastorePair" type="{urn:sms}DatastorePair" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDatastorePair", propOrder = {
    "datastorePair"
})
public class ArrayOfDatastorePair {

    // The schema element is "DatastorePair" with a capital letter. This annotation is what ties it
    // to the lowercase field name.
    @XmlElement(name = "DatastorePair")
    protected List<DatastorePair> datastorePair;

    /**
     * Gets the value of the datastorePair property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the datastorePair property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDatastorePair().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DatastorePair }
     * 
     * 
     */
    public List<DatastorePair> getDatastorePair() {
        // This guards against null so the getter always returns a usable list. Zero entries
        // produce no DatastorePair elements.
        if (datastorePair == null) {
            datastorePair = new ArrayList<DatastorePair>();
        }
        // This is the live list; callers modify the object through it.
        return this.datastorePair;
    }

}

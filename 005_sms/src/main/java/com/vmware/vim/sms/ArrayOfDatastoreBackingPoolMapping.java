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
 * <p>Java class for ArrayOfDatastoreBackingPoolMapping complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfDatastoreBackingPoolMapping">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DatastoreBackingPoolMapping" type="{urn:sms}DatastoreBackingPoolMapping" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDatastoreBackingPoolMapping", propOrder = {
    "datastoreBackingPoolMapping"
})
public class ArrayOfDatastoreBackingPoolMapping {

    // The annotation maps the field to the capitalized schema element
    // "DatastoreBackingPoolMapping". Removing it would change the XML name to the field name and
    // break binding.
    @XmlElement(name = "DatastoreBackingPoolMapping")
    protected List<DatastoreBackingPoolMapping> datastoreBackingPoolMapping;

    /**
     * Gets the value of the datastoreBackingPoolMapping property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the datastoreBackingPoolMapping property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDatastoreBackingPoolMapping().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DatastoreBackingPoolMapping }
     * 
     * 
     */
    public List<DatastoreBackingPoolMapping> getDatastoreBackingPoolMapping() {
        // The list is built on first call, so callers can add items without a null check. Until
        // then the field stays null, and it marshals the same as an empty list.
        if (datastoreBackingPoolMapping == null) {
            datastoreBackingPoolMapping = new ArrayList<DatastoreBackingPoolMapping>();
        }
        // Each call returns the same instance, and edits to it go straight into the object.
        return this.datastoreBackingPoolMapping;
    }

}

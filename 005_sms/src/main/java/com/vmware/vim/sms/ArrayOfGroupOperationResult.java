package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * This data object type contains a list of GroupOperationResult
 * objects
 * 
 * <p>Java class for ArrayOfGroupOperationResult complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfGroupOperationResult">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="GroupOperationResult" type="{urn:sms}GroupOperationResult" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfGroupOperationResult", propOrder = {
    "groupOperationResult"
})
public class ArrayOfGroupOperationResult {

    // The annotation binds the field to the capitalized element "GroupOperationResult", not to the
    // field name.
    @XmlElement(name = "GroupOperationResult")
    protected List<GroupOperationResult> groupOperationResult;

    /**
     * Gets the value of the groupOperationResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the groupOperationResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGroupOperationResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link GroupOperationResult }
     * 
     * 
     */
    public List<GroupOperationResult> getGroupOperationResult() {
        // This lazy creation means callers get an empty list, not null, when no results were
        // received.
        if (groupOperationResult == null) {
            groupOperationResult = new ArrayList<GroupOperationResult>();
        }
        // This is the same list instance on every call, and mutations are kept.
        return this.groupOperationResult;
    }

}

package com.vmware.vslm;

import com.vmware.vim25.ManagedObjectReference;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for VslmListVStorageObjectForSpecRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmListVStorageObjectForSpecRequestType", propOrder = {
    "_this",
    "query",
    "maxResult"
})
public class VslmListVStorageObjectForSpecRequestType {

    // propOrder names fields, not getters, so renaming _this or any other field here must be
    // matched in the propOrder list, or JAXB rejects the class. With field access the element name
    // is "_this" exactly as written.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    protected List<VslmVsoVStorageObjectQuerySpec> query;
    // A primitive cannot be null, so maxResult is always marshalled. If it is never set it goes
    // out as 0.
    protected int maxResult;

    /**
     * Gets the value of the this property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * Sets the value of the this property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    /**
     * Gets the value of the query property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the query property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getQuery().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link VslmVsoVStorageObjectQuerySpec }
     * 
     * 
     */
    public List<VslmVsoVStorageObjectQuerySpec> getQuery() {
        // Add query specs to the returned list. An empty list produces no query elements.
        if (query == null) {
            query = new ArrayList<VslmVsoVStorageObjectQuerySpec>();
        }
        return this.query;
    }

    /**
     * Gets the value of the maxResult property.
     * 
     */
    public int getMaxResult() {
        return maxResult;
    }

    /**
     * Sets the value of the maxResult property.
     * 
     */
    public void setMaxResult(int value) {
        this.maxResult = value;
    }

}

package com.vmware.vslm;

import com.vmware.vim25.ID;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.ManagedObjectReference;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * &amp;lt;complexType name="VslmUpdateVStorageObjectMetadataRequestType"&amp;gt;
 * &amp;lt;complexContent&amp;gt;
 * &amp;lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&amp;gt;
 * &amp;lt;sequence&amp;gt;
 * &amp;lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/&amp;gt;
 * &amp;lt;element name="id" type="{urn:vim25}ID"/&amp;gt;
 * &amp;lt;element name="metadata" type="{urn:vim25}KeyValue" maxOccurs="unbounded" minOccurs="0"/&amp;gt;
 * &amp;lt;element name="deleteKeys" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/&amp;gt;
 * &amp;lt;/sequence&amp;gt;
 * &amp;lt;/restriction&amp;gt;
 * &amp;lt;/complexContent&amp;gt;
 * &amp;lt;/complexType&amp;gt;
 * &lt;p><pre>&lt;complexType name="VslmUpdateVStorageObjectMetadataRequestType"&gt;
 * &lt;complexContent&gt;
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 * &lt;sequence&gt;
 * &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/&gt;
 * &lt;element name="id" type="{urn:vim25}ID"/&gt;
 * &lt;element name="metadata" type="{urn:vim25}KeyValue" maxOccurs="unbounded" minOccurs="0"/&gt;
 * &lt;element name="deleteKeys" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/&gt;
 * &lt;/sequence&gt;
 * &lt;/restriction&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmUpdateVStorageObjectMetadataRequestType", propOrder = {
    "_this",
    "id",
    "metadata",
    "deleteKeys"
})
public class VslmUpdateVStorageObjectMetadataRequestType {

    // The field order must match propOrder. Metadata is written before deleteKeys.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Required. setId does not reject null.
    @XmlElement(required = true)
    protected ID id;
    // Null until getMetadata is called. Both an empty list and a null list produce no metadata
    // elements.
    protected List<KeyValue> metadata;
    // Keys to remove. Nothing here checks for overlap with keys in the metadata list.
    protected List<String> deleteKeys;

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
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link ID }
     *     
     */
    public ID getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link ID }
     *     
     */
    public void setId(ID value) {
        this.id = value;
    }

    /**
     * Gets the value of the metadata property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the metadata property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMetadata().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link KeyValue }
     * 
     * 
     */
    public List<KeyValue> getMetadata() {
        // Lazy creation, so the getter never returns null and callers add to the list in place.
        if (metadata == null) {
            metadata = new ArrayList<KeyValue>();
        }
        return this.metadata;
    }

    /**
     * Gets the value of the deleteKeys property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the deleteKeys property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDeleteKeys().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getDeleteKeys() {
        // Same pattern as metadata. The returned list is the stored one, not a copy.
        if (deleteKeys == null) {
            deleteKeys = new ArrayList<String>();
        }
        return this.deleteKeys;
    }

}

package com.vmware.pbm;

import com.vmware.vim25.DynamicData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Unique ID for a tag.
 * 
 * 
 * <p>Java class for TagId complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TagId"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:vim25}DynamicData"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="nameId" type="{urn:vim25}TagIdNameId" minOccurs="0"/&gt;
 *         &lt;element name="uuid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TagId", propOrder = {
    "nameId",
    "uuid"
})
public class TagId
    extends DynamicData
{

    // Optional in the schema, as is uuid; either or both may be null, so callers must handle a
    // TagId carrying neither.
    protected TagIdNameId nameId;
    // Field order in propOrder fixes the element order on the wire: nameId is always written
    // before uuid. Renaming or reordering these fields without updating propOrder breaks binding.
    protected String uuid;

    /**
     * Gets the value of the nameId property.
     * 
     * @return
     *     possible object is
     *     {@link TagIdNameId }
     *     
     */
    public TagIdNameId getNameId() {
        return nameId;
    }

    /**
     * Sets the value of the nameId property.
     * 
     * @param value
     *     allowed object is
     *     {@link TagIdNameId }
     *     
     */
    public void setNameId(TagIdNameId value) {
        // Holds the reference passed in, so later changes to that object show through this TagId.
        this.nameId = value;
    }

    /**
     * Gets the value of the uuid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Sets the value of the uuid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUuid(String value) {
        // No format check is made; any string, including null, is kept.
        this.uuid = value;
    }

}

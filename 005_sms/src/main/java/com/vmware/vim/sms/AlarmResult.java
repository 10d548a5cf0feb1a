package com.vmware.vim.sms;

import com.vmware.vim25.DynamicData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * This data object type contains result of a query for storage
 * alarms.
 * 
 * <p>Java class for AlarmResult complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AlarmResult">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="storageAlarm" type="{urn:sms}StorageAlarm" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="pageMarker" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlarmResult", propOrder = {
    "storageAlarm",
    "pageMarker"
})
public class AlarmResult
    extends DynamicData
{

    // With field access, JAXB reads and writes this field directly, bypassing the getter. A list
    // that was never touched stays null, and a null list and an empty list both marshal to no
    // storageAlarm elements.
    protected List<StorageAlarm> storageAlarm;
    // This is the second element in propOrder, so it is written after every storageAlarm entry. A
    // null value leaves the element out, which the schema allows with minOccurs 0.
    protected String pageMarker;

    /**
     * Gets the value of the storageAlarm property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the storageAlarm property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStorageAlarm().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StorageAlarm }
     * 
     * 
     */
    public List<StorageAlarm> getStorageAlarm() {
        // The list is created on first access, so callers never get null from this getter. Later
        // calls return the same list instance.
        if (storageAlarm == null) {
            storageAlarm = new ArrayList<StorageAlarm>();
        }
        // This returns the stored list itself, not a copy. Items added through it are marshalled
        // with this object.
        return this.storageAlarm;
    }

    /**
     * Gets the value of the pageMarker property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPageMarker() {
        return pageMarker;
    }

    /**
     * Sets the value of the pageMarker property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPageMarker(String value) {
        this.pageMarker = value;
    }

}

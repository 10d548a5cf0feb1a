package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * This data object represents a complete list of provider device
 * ids for a specific array of storage device
 * 
 * <p>Java class for ArrayOfDeviceId complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfDeviceId">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DeviceId" type="{urn:sms}DeviceId" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDeviceId", propOrder = {
    "deviceId"
})
public class ArrayOfDeviceId {

    // This annotation binds the field to the capitalized element "DeviceId". Without it the XML
    // name would follow the field name instead.
    @XmlElement(name = "DeviceId")
    protected List<DeviceId> deviceId;

    /**
     * Gets the value of the deviceId property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the deviceId property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDeviceId().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DeviceId }
     * 
     * 
     */
    public List<DeviceId> getDeviceId() {
        // The list is created lazily on the first getter call. Direct field access by JAXB can
        // still see null, which marshals as no elements.
        if (deviceId == null) {
            deviceId = new ArrayList<DeviceId>();
        }
        // This returns the shared list rather than a snapshot.
        return this.deviceId;
    }

}

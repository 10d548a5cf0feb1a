package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * This data object contains a list of SmsProviderInfo objects
 * 
 * <p>Java class for ArrayOfSmsProviderInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfSmsProviderInfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SmsProviderInfo" type="{urn:sms}SmsProviderInfo" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfSmsProviderInfo", propOrder = {
    "smsProviderInfo"
})
public class ArrayOfSmsProviderInfo {

    // This binds the field to the capitalized schema element "SmsProviderInfo".
    @XmlElement(name = "SmsProviderInfo")
    protected List<SmsProviderInfo> smsProviderInfo;

    /**
     * Gets the value of the smsProviderInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the smsProviderInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSmsProviderInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SmsProviderInfo }
     * 
     * 
     */
    public List<SmsProviderInfo> getSmsProviderInfo() {
        // The list is created lazily, so callers get an empty list rather than null when no
        // providers were read.
        if (smsProviderInfo == null) {
            smsProviderInfo = new ArrayList<SmsProviderInfo>();
        }
        // The reference returned is the object's own list, not a copy.
        return this.smsProviderInfo;
    }

}

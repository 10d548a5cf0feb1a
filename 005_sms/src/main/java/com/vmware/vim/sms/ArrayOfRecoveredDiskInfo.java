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
 * <p>Java class for ArrayOfRecoveredDiskInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfRecoveredDiskInfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="RecoveredDiskInfo" type="{urn:sms}RecoveredDiskInfo" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRecoveredDiskInfo", propOrder = {
    "recoveredDiskInfo"
})
public class ArrayOfRecoveredDiskInfo {

    // This binds the field to the capitalized element "RecoveredDiskInfo" used in the schema.
    @XmlElement(name = "RecoveredDiskInfo")
    protected List<RecoveredDiskInfo> recoveredDiskInfo;

    /**
     * Gets the value of the recoveredDiskInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the recoveredDiskInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRecoveredDiskInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RecoveredDiskInfo }
     * 
     * 
     */
    public List<RecoveredDiskInfo> getRecoveredDiskInfo() {
        // The list is created on first use, so the getter never returns null. JAXB's direct field
        // access can still leave the field null.
        if (recoveredDiskInfo == null) {
            recoveredDiskInfo = new ArrayList<RecoveredDiskInfo>();
        }
        // Edits through this reference change the object itself.
        return this.recoveredDiskInfo;
    }

}

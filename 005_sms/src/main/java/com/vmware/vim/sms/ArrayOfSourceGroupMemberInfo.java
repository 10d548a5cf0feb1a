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
 * <p>Java class for ArrayOfSourceGroupMemberInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfSourceGroupMemberInfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SourceGroupMemberInfo" type="{urn:sms}SourceGroupMemberInfo" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfSourceGroupMemberInfo", propOrder = {
    "sourceGroupMemberInfo"
})
public class ArrayOfSourceGroupMemberInfo {

    // The annotation maps the field to the element "SourceGroupMemberInfo", whose case differs
    // from the field name.
    @XmlElement(name = "SourceGroupMemberInfo")
    protected List<SourceGroupMemberInfo> sourceGroupMemberInfo;

    /**
     * Gets the value of the sourceGroupMemberInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the sourceGroupMemberInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSourceGroupMemberInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SourceGroupMemberInfo }
     * 
     * 
     */
    public List<SourceGroupMemberInfo> getSourceGroupMemberInfo() {
        // The getter never returns null, because a missing list is replaced with an empty one on
        // first call.
        if (sourceGroupMemberInfo == null) {
            sourceGroupMemberInfo = new ArrayList<SourceGroupMemberInfo>();
        }
        // This returns the live list, and mutations persist.
        return this.sourceGroupMemberInfo;
    }

}

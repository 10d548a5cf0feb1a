package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * This data object represents a complete list of provider
 * targets. ReplicationTargetInfo array for a specific replication
 * source entity can vary on replication provider that owns the
 * entity. But each entity within a certain replication source
 * device will always have the same target sites
 * 
 * <p>Java class for ArrayOfReplicationTargetInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfReplicationTargetInfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ReplicationTargetInfo" type="{urn:sms}ReplicationTargetInfo" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfReplicationTargetInfo", propOrder = {
    "replicationTargetInfo"
})
public class ArrayOfReplicationTargetInfo {

    // This maps the field to the element "ReplicationTargetInfo". The annotation, not the field
    // name, fixes the XML name.
    @XmlElement(name = "ReplicationTargetInfo")
    protected List<ReplicationTargetInfo> replicationTargetInfo;

    /**
     * Gets the value of the replicationTargetInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the replicationTargetInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReplicationTargetInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ReplicationTargetInfo }
     * 
     * 
     */
    public List<ReplicationTargetInfo> getReplicationTargetInfo() {
        // This lazy creation guarantees a non-null list even when a source has no targets listed.
        if (replicationTargetInfo == null) {
            replicationTargetInfo = new ArrayList<ReplicationTargetInfo>();
        }
        // This is the live list; items added here are marshalled with the object.
        return this.replicationTargetInfo;
    }

}

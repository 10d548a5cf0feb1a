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
 * <p>Java class for ArrayOfReplicationGroupData complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfReplicationGroupData">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ReplicationGroupData" type="{urn:sms}ReplicationGroupData" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfReplicationGroupData", propOrder = {
    "replicationGroupData"
})
public class ArrayOfReplicationGroupData {

    // This binds the field to the schema element "ReplicationGroupData". The field name alone
    // would produce a mismatched lowercase name.
    @XmlElement(name = "ReplicationGroupData")
    protected List<ReplicationGroupData> replicationGroupData;

    /**
     * Gets the value of the replicationGroupData property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the replicationGroupData property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReplicationGroupData().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ReplicationGroupData }
     * 
     * 
     */
    public List<ReplicationGroupData> getReplicationGroupData() {
        // The list is created on first access, so the getter never returns null. Zero entries
        // marshal to nothing.
        if (replicationGroupData == null) {
            replicationGroupData = new ArrayList<ReplicationGroupData>();
        }
        // Changes made to this returned list are kept in the object.
        return this.replicationGroupData;
    }

}

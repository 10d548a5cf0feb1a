package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * This data object type contains a list of ReplicationPeerResult
 * objects.
 * 
 * <p>Java class for ArrayOfQueryReplicationPeerResult complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfQueryReplicationPeerResult">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="QueryReplicationPeerResult" type="{urn:sms}QueryReplicationPeerResult" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfQueryReplicationPeerResult", propOrder = {
    "queryReplicationPeerResult"
})
public class ArrayOfQueryReplicationPeerResult {

    // The schema element "QueryReplicationPeerResult" is capitalized. This annotation keeps the
    // binding when the field name differs.
    @XmlElement(name = "QueryReplicationPeerResult")
    protected List<QueryReplicationPeerResult> queryReplicationPeerResult;

    /**
     * Gets the value of the queryReplicationPeerResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the queryReplicationPeerResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getQueryReplicationPeerResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link QueryReplicationPeerResult }
     * 
     * 
     */
    public List<QueryReplicationPeerResult> getQueryReplicationPeerResult() {
        // The list is built on first call, so the getter never returns null even if no peer
        // results were read.
        if (queryReplicationPeerResult == null) {
            queryReplicationPeerResult = new ArrayList<QueryReplicationPeerResult>();
        }
        // The same instance is returned each time, and modifications persist in the object.
        return this.queryReplicationPeerResult;
    }

}

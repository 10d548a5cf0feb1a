package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * This data object type contains a list of ReplicaIntervalQueryResult
 * objects
 * 
 * <p>Java class for ArrayOfReplicaIntervalQueryResult complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfReplicaIntervalQueryResult">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ReplicaIntervalQueryResult" type="{urn:sms}ReplicaIntervalQueryResult" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfReplicaIntervalQueryResult", propOrder = {
    "replicaIntervalQueryResult"
})
public class ArrayOfReplicaIntervalQueryResult {

    // This maps the field to the capitalized element "ReplicaIntervalQueryResult" defined by the
    // schema.
    @XmlElement(name = "ReplicaIntervalQueryResult")
    protected List<ReplicaIntervalQueryResult> replicaIntervalQueryResult;

    /**
     * Gets the value of the replicaIntervalQueryResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the replicaIntervalQueryResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReplicaIntervalQueryResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ReplicaIntervalQueryResult }
     * 
     * 
     */
    public List<ReplicaIntervalQueryResult> getReplicaIntervalQueryResult() {
        // This lazy initialization means a response with zero results still yields an empty,
        // non-null list here.
        if (replicaIntervalQueryResult == null) {
            replicaIntervalQueryResult = new ArrayList<ReplicaIntervalQueryResult>();
        }
        // This returns the same mutable list on every call.
        return this.replicaIntervalQueryResult;
    }

}

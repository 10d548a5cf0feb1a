package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * This data object represents a complete list of point-in-time
 * replicas
 * 
 * <p>Java class for ArrayOfPointInTimeReplicaInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfPointInTimeReplicaInfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="PointInTimeReplicaInfo" type="{urn:sms}PointInTimeReplicaInfo" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfPointInTimeReplicaInfo", propOrder = {
    "pointInTimeReplicaInfo"
})
public class ArrayOfPointInTimeReplicaInfo {

    // This maps the field to the capitalized element "PointInTimeReplicaInfo" required by the
    // schema.
    @XmlElement(name = "PointInTimeReplicaInfo")
    protected List<PointInTimeReplicaInfo> pointInTimeReplicaInfo;

    /**
     * Gets the value of the pointInTimeReplicaInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pointInTimeReplicaInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPointInTimeReplicaInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PointInTimeReplicaInfo }
     * 
     * 
     */
    public List<PointInTimeReplicaInfo> getPointInTimeReplicaInfo() {
        // The list is created on first access, so an object with no replicas still returns an
        // empty list here.
        if (pointInTimeReplicaInfo == null) {
            pointInTimeReplicaInfo = new ArrayList<PointInTimeReplicaInfo>();
        }
        // Callers share this list with the object, so edits are visible on marshalling.
        return this.pointInTimeReplicaInfo;
    }

}

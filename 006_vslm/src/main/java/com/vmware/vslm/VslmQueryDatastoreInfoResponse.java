package com.vmware.vslm;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "VslmQueryDatastoreInfoResponse")
public class VslmQueryDatastoreInfoResponse {

    // There is one VslmQueryDatastoreInfoResult per returnval element, in document order. A reply
    // with no such elements shows as an empty list once getReturnval runs.
    protected List<VslmQueryDatastoreInfoResult> returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the returnval property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getReturnval().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link VslmQueryDatastoreInfoResult }
     * 
     * 
     */
    public List<VslmQueryDatastoreInfoResult> getReturnval() {
        // Callers add results through the returned list, as no setter exists.
        if (returnval == null) {
            returnval = new ArrayList<VslmQueryDatastoreInfoResult>();
        }
        return this.returnval;
    }

}

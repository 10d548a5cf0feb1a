package com.vmware.vslm;

import com.vmware.vim25.VslmTagEntry;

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
@XmlRootElement(name = "VslmListTagsAttachedToVStorageObjectResponse")
public class VslmListTagsAttachedToVStorageObjectResponse {

    // Unmarshalling adds one entry per returnval element, in document order. If there are none,
    // the field stays null until the getter runs.
    protected List<VslmTagEntry> returnval;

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
     * {@link VslmTagEntry }
     * 
     * 
     */
    public List<VslmTagEntry> getReturnval() {
        // Because the list is created lazily, callers never see null. An empty list marshals to no
        // returnval elements at all.
        if (returnval == null) {
            returnval = new ArrayList<VslmTagEntry>();
        }
        return this.returnval;
    }

}

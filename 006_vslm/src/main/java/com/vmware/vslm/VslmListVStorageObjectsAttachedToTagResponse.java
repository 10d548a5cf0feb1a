package com.vmware.vslm;

import com.vmware.vim25.ID;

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
@XmlRootElement(name = "VslmListVStorageObjectsAttachedToTagResponse")
public class VslmListVStorageObjectsAttachedToTagResponse {

    // Each returnval element becomes one ID, in document order. Duplicates are kept as separate
    // entries.
    protected List<ID> returnval;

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
     * {@link ID }
     * 
     * 
     */
    public List<ID> getReturnval() {
        // The list is made on first access and then reused, so every caller shares and changes the
        // same instance.
        if (returnval == null) {
            returnval = new ArrayList<ID>();
        }
        return this.returnval;
    }

}

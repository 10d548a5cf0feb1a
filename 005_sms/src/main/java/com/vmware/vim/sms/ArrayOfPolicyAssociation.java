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
 * <p>Java class for ArrayOfPolicyAssociation complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfPolicyAssociation">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="PolicyAssociation" type="{urn:sms}PolicyAssociation" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfPolicyAssociation", propOrder = {
    "policyAssociation"
})
public class ArrayOfPolicyAssociation {

    // The annotation binds the field to the element name "PolicyAssociation". The field name
    // differs in case.
    @XmlElement(name = "PolicyAssociation")
    protected List<PolicyAssociation> policyAssociation;

    /**
     * Gets the value of the policyAssociation property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the policyAssociation property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPolicyAssociation().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PolicyAssociation }
     * 
     * 
     */
    public List<PolicyAssociation> getPolicyAssociation() {
        // This lazy creation guarantees a non-null result from the getter. Zero associations
        // produce no elements.
        if (policyAssociation == null) {
            policyAssociation = new ArrayList<PolicyAssociation>();
        }
        // This is the live list, and changes to it are part of this object.
        return this.policyAssociation;
    }

}

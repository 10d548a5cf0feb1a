package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * This data object type contains a mapping between fault domain
 * id and Sms Provider uid list.
 * 
 * <p>Java class for ArrayOfFaultDomainProviderMapping complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfFaultDomainProviderMapping">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="FaultDomainProviderMapping" type="{urn:sms}FaultDomainProviderMapping" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfFaultDomainProviderMapping", propOrder = {
    "faultDomainProviderMapping"
})
public class ArrayOfFaultDomainProviderMapping {

    // The annotation maps the field to the schema element "FaultDomainProviderMapping". The field
    // name alone would give a lowercase name that does not match.
    @XmlElement(name = "FaultDomainProviderMapping")
    protected List<FaultDomainProviderMapping> faultDomainProviderMapping;

    /**
     * Gets the value of the faultDomainProviderMapping property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the faultDomainProviderMapping property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFaultDomainProviderMapping().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FaultDomainProviderMapping }
     * 
     * 
     */
    public List<FaultDomainProviderMapping> getFaultDomainProviderMapping() {
        // The list is created on first use, so the getter never yields null. The schema allows
        // zero entries, which is the same as the list being absent.
        if (faultDomainProviderMapping == null) {
            faultDomainProviderMapping = new ArrayList<FaultDomainProviderMapping>();
        }
        // This is the live list, and additions here become part of the marshalled object.
        return this.faultDomainProviderMapping;
    }

}

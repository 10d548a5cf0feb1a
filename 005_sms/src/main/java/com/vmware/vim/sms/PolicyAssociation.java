package com.vmware.vim.sms;

import com.vmware.vim25.DynamicData;
import com.vmware.vim25.ManagedObjectReference;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * 
 * Policy association
 * 
 * <p>
 * Java class for PolicyAssociation complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="PolicyAssociation">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="id" type="{urn:sms}DeviceId"/>
 *         &lt;element name="policyId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="datastore" type="{urn:vim25}ManagedObjectReference"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyAssociation", propOrder = { "id", "policyId", "datastore" })
public class PolicyAssociation extends DynamicData {

	/**
	 * Identifier
	 * 
	 */
	@XmlElement(required = true)
	protected DeviceId id;

	/**
	 * Policy identifier
	 * 
	 */
	@XmlElement(required = true)
	protected String policyId;

	/**
	 * Datastore
	 * 
	 */
	@XmlElement(required = true)
	protected ManagedObjectReference datastore;

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link DeviceId }
	 */
	public DeviceId getId() {
		// Returns the stored DeviceId itself, so changes made through it alter this association.
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *            allowed object is {@link DeviceId }
	 * 
	 */
	public void setId(DeviceId value) {
		// Null is accepted although id is required. Nothing here checks it before marshalling.
		this.id = value;
	}

	/**
	 * Gets the value of the policyId property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getPolicyId() {
		return policyId;
	}

	/**
	 * Sets the value of the policyId property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPolicyId(String value) {
		// Stored as given. Neither an empty nor a null policyId is rejected.
		this.policyId = value;
	}

	/**
	 * Gets the value of the datastore property.
	 * 
	 * @return possible object is {@link ManagedObjectReference }
	 */
	public ManagedObjectReference getDatastore() {
		return datastore;
	}

	/**
	 * Sets the value of the datastore property.
	 * 
	 * @param value
	 *            allowed object is {@link ManagedObjectReference }
	 * 
	 */
	public void setDatastore(ManagedObjectReference value) {
		// The caller's reference object is kept, not copied. Later changes to it show up in this
		// association too.
		this.datastore = value;
	}

}

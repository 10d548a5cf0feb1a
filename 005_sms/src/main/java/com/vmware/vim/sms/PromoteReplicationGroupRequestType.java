package com.vmware.vim.sms;

import com.vmware.vim25.ManagedObjectReference;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * 
 * Arguments for PromoteReplicationGroup(s)
 * 
 * <p>
 * Java class for PromoteReplicationGroupRequestType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="PromoteReplicationGroupRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/>
 *         &lt;element name="promoteParam" type="{urn:sms}PromoteParam"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PromoteReplicationGroupRequestType", propOrder = { "_this", "promoteParam" })
public class PromoteReplicationGroupRequestType {

	// This is the managed object the call is made on. Its element name is _this, taken from the
	// field name.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;

	/**
	 * Properties of the replication group(s) to be promoted
	 * 
	 */
	@XmlElement(required = true)
	protected PromoteParam promoteParam;

	/**
	 * Gets the value of the this property.
	 * 
	 * @return possible object is {@link ManagedObjectReference }
	 */
	public ManagedObjectReference getThis() {
		return _this;
	}

	/**
	 * Sets the value of the this property.
	 * 
	 * @param value
	 *            allowed object is {@link ManagedObjectReference }
	 * 
	 */
	public void setThis(ManagedObjectReference value) {
		this._this = value;
	}

	/**
	 * Gets the value of the promoteParam property.
	 * 
	 * @return possible object is {@link PromoteParam }
	 */
	public PromoteParam getPromoteParam() {
		// Returns the stored PromoteParam itself. Its isPlanned flag and group list are the ones
		// sent.
		return promoteParam;
	}

	/**
	 * Sets the value of the promoteParam property.
	 * 
	 * @param value
	 *            allowed object is {@link PromoteParam }
	 * 
	 */
	public void setPromoteParam(PromoteParam value) {
		// promoteParam is required in the schema, but null is accepted here unchecked.
		this.promoteParam = value;
	}

}

package com.vmware.vim.sms;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ReplicationGroupId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The parameters of PrepareFailoverReplicationGroup.
 * 
 * <p>
 * Java class for PrepareFailoverReplicationGroupRequestType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="PrepareFailoverReplicationGroupRequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="_this" type="{urn:vim25}ManagedObjectReference"/>
 *         &lt;element name="groupId" type="{urn:vim25}ReplicationGroupId" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrepareFailoverReplicationGroupRequestType", propOrder = { "_this", "groupId" })
public class PrepareFailoverReplicationGroupRequestType {

	// The field is named _this to avoid the Java keyword. With no name in the annotation, the XML
	// element is also _this, as the schema expects.
	@XmlElement(required = true)
	protected ManagedObjectReference _this;
	// There is no setter, so fill this through getGroupId(). Sending no group ids is valid, since
	// minOccurs="0".
	protected List<ReplicationGroupId> groupId;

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
	 * Gets the value of the groupId property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the groupId property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getGroupId().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ReplicationGroupId }
	 * 
	 * 
	 */
	public List<ReplicationGroupId> getGroupId() {
		// Created on first access, so the getter never returns null. An empty list marshals as no
		// groupId elements.
		if (groupId == null) {
			groupId = new ArrayList<ReplicationGroupId>();
		}
		return this.groupId;
	}

}

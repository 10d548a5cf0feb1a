package com.vmware.vim.sms;

import com.vmware.vim25.DynamicData;
import com.vmware.vim25.ReplicationGroupId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Array of replication groups to be promoted
 * 
 * <p>
 * Java class for PromoteParam complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="PromoteParam">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="isPlanned" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="replicationGroupsToPromote" type="{urn:vim25}ReplicationGroupId" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PromoteParam", propOrder = { "isPlanned", "replicationGroupsToPromote" })
public class PromoteParam extends DynamicData {

	/**
	 * Planned promote or not?
	 * 
	 */
	protected boolean isPlanned;

	/**
	 * Replication groups to be promoted to primary on replication peer
	 * 
	 * This element may be repeated.
	 * 
	 */
	protected List<ReplicationGroupId> replicationGroupsToPromote;

	/**
	 * Gets the value of the isPlanned property.
	 * 
	 * @return possible object is {@link Boolean }
	 */
	public boolean isIsPlanned() {
		// The getter is named isIsPlanned because the property itself starts with "is". As a
		// primitive, it defaults to false and is always marshalled, even if never set.
		return isPlanned;
	}

	/**
	 * Sets the value of the isPlanned property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setIsPlanned(boolean value) {
		// There is no "unset" state. Leaving this alone sends false.
		this.isPlanned = value;
	}

	/**
	 * Gets the value of the replicationGroupsToPromote property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the replicationGroupsToPromote property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getReplicationGroupsToPromote().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ReplicationGroupId }
	 * 
	 * 
	 */
	public List<ReplicationGroupId> getReplicationGroupsToPromote() {
		// Created on first access, so callers add groups through the returned list. An empty list
		// sends no replicationGroupsToPromote elements, which minOccurs="0" allows.
		if (replicationGroupsToPromote == null) {
			replicationGroupsToPromote = new ArrayList<ReplicationGroupId>();
		}
		return this.replicationGroupsToPromote;
	}

}

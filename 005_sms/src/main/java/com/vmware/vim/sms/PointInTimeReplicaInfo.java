package com.vmware.vim.sms;

import com.vmware.vim25.DynamicData;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Point in time replica info
 * 
 * <p>
 * Java class for PointInTimeReplicaInfo complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="PointInTimeReplicaInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}DynamicData">
 *       &lt;sequence>
 *         &lt;element name="id" type="{urn:sms}PointInTimeReplicaId"/>
 *         &lt;element name="pitName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="timeStamp" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *         &lt;element name="tags" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PointInTimeReplicaInfo", propOrder = { "id", "pitName", "timeStamp", "tags" })
public class PointInTimeReplicaInfo extends DynamicData {

	/**
	 * Identifier
	 * 
	 */
	@XmlElement(required = true)
	protected PointInTimeReplicaId id;

	/**
	 * PIT name
	 * 
	 */
	@XmlElement(required = true)
	protected String pitName;

	/**
	 * PIT time stamp
	 * 
	 */
	@XmlElement(required = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar timeStamp;

	/**
	 * PIT tags
	 * 
	 * This element may be repeated.
	 * 
	 */
	protected List<String> tags;

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link PointInTimeReplicaId }
	 */
	public PointInTimeReplicaId getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *            allowed object is {@link PointInTimeReplicaId }
	 * 
	 */
	public void setId(PointInTimeReplicaId value) {
		// Null is accepted here even though id is a required element. Nothing in this class
		// enforces it.
		this.id = value;
	}

	/**
	 * Gets the value of the pitName property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getPitName() {
		return pitName;
	}

	/**
	 * Sets the value of the pitName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPitName(String value) {
		// Stored as given. Neither null nor an empty name is rejected, though pitName is required
		// in the schema.
		this.pitName = value;
	}

	/**
	 * Gets the value of the timeStamp property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 */
	public XMLGregorianCalendar getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Sets the value of the timeStamp property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setTimeStamp(XMLGregorianCalendar value) {
		// The caller's calendar object is kept, not copied. Later changes to it by the caller show
		// up in this replica info.
		this.timeStamp = value;
	}

	/**
	 * Gets the value of the tags property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the tags property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getTags().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 * 
	 * 
	 */
	public List<String> getTags() {
		// The list is created on first read, so tags can be added without a setter. A null or
		// empty list writes no tags elements, which minOccurs="0" allows.
		if (tags == null) {
			tags = new ArrayList<String>();
		}
		// Returns the live list. Whatever the caller leaves in it is what gets marshalled.
		return this.tags;
	}

}

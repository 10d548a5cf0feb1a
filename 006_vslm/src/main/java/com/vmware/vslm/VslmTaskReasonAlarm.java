package com.vmware.vslm;

import com.vmware.vim25.ManagedObjectReference;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <pre>
 * &amp;lt;complexType name="VslmTaskReasonAlarm"&amp;gt;
 * &amp;lt;complexContent&amp;gt;
 * &amp;lt;extension base="{urn:vslm}VslmTaskReason"&amp;gt;
 * &amp;lt;sequence&amp;gt;
 * &amp;lt;element name="alarmName" type="{http://www.w3.org/2001/XMLSchema}string"/&amp;gt;
 * &amp;lt;element name="alarm" type="{urn:vim25}ManagedObjectReference"/&amp;gt;
 * &amp;lt;element name="entityName" type="{http://www.w3.org/2001/XMLSchema}string"/&amp;gt;
 * &amp;lt;element name="entity" type="{urn:vim25}ManagedObjectReference"/&amp;gt;
 * &amp;lt;/sequence&amp;gt;
 * &amp;lt;/extension&amp;gt;
 * &amp;lt;/complexContent&amp;gt;
 * &amp;lt;/complexType&amp;gt;
 * &lt;p><pre>&lt;complexType name="VslmTaskReasonAlarm"&gt;
 * &lt;complexContent&gt;
 * &lt;extension base="{urn:vslm}VslmTaskReason"&gt;
 * &lt;sequence&gt;
 * &lt;element name="alarmName" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 * &lt;element name="alarm" type="{urn:vim25}ManagedObjectReference"/&gt;
 * &lt;element name="entityName" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 * &lt;element name="entity" type="{urn:vim25}ManagedObjectReference"/&gt;
 * &lt;/sequence&gt;
 * &lt;/extension&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmTaskReasonAlarm", propOrder = {
    "alarmName",
    "alarm",
    "entityName",
    "entity"
})
public class VslmTaskReasonAlarm
    extends VslmTaskReason
{

    // All four elements are required by the schema. Setters do not enforce this, so a null causes
    // invalid XML rather than an exception.
    @XmlElement(required = true)
    protected String alarmName;
    // A reference to the alarm object. alarmName is a separate string that the code does not keep
    // in step with it.
    @XmlElement(required = true)
    protected ManagedObjectReference alarm;
    // The display name of the entity. Nothing ties it to the entity reference below.
    @XmlElement(required = true)
    protected String entityName;
    // Must follow entityName in the sequence, as the propOrder gives.
    @XmlElement(required = true)
    protected ManagedObjectReference entity;

    /**
     * Gets the value of the alarmName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAlarmName() {
        return alarmName;
    }

    /**
     * Sets the value of the alarmName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAlarmName(String value) {
        this.alarmName = value;
    }

    /**
     * Gets the value of the alarm property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getAlarm() {
        // Returns the stored reference itself, not a copy.
        return alarm;
    }

    /**
     * Sets the value of the alarm property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setAlarm(ManagedObjectReference value) {
        this.alarm = value;
    }

    /**
     * Gets the value of the entityName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * Sets the value of the entityName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEntityName(String value) {
        this.entityName = value;
    }

    /**
     * Gets the value of the entity property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getEntity() {
        return entity;
    }

    /**
     * Sets the value of the entity property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

}

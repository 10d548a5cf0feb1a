package com.vmware.vslm;

import com.vmware.vim25.ManagedObjectReference;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <pre>
 * &amp;lt;complexType name="VslmTaskReasonSchedule"&amp;gt;
 * &amp;lt;complexContent&amp;gt;
 * &amp;lt;extension base="{urn:vslm}VslmTaskReason"&amp;gt;
 * &amp;lt;sequence&amp;gt;
 * &amp;lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/&amp;gt;
 * &amp;lt;element name="scheduledTask" type="{urn:vim25}ManagedObjectReference"/&amp;gt;
 * &amp;lt;/sequence&amp;gt;
 * &amp;lt;/extension&amp;gt;
 * &amp;lt;/complexContent&amp;gt;
 * &amp;lt;/complexType&amp;gt;
 * &lt;p><pre>&lt;complexType name="VslmTaskReasonSchedule"&gt;
 * &lt;complexContent&gt;
 * &lt;extension base="{urn:vslm}VslmTaskReason"&gt;
 * &lt;sequence&gt;
 * &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 * &lt;element name="scheduledTask" type="{urn:vim25}ManagedObjectReference"/&gt;
 * &lt;/sequence&gt;
 * &lt;/extension&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmTaskReasonSchedule", propOrder = {
    "name",
    "scheduledTask"
})
public class VslmTaskReasonSchedule
    extends VslmTaskReason
{

    // Required. The getter returns null if the value was never set.
    @XmlElement(required = true)
    protected String name;
    // Points to the scheduled task object. It is set independently of name.
    @XmlElement(required = true)
    protected ManagedObjectReference scheduledTask;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the scheduledTask property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getScheduledTask() {
        // Returns the same reference that was stored.
        return scheduledTask;
    }

    /**
     * Sets the value of the scheduledTask property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setScheduledTask(ManagedObjectReference value) {
        this.scheduledTask = value;
    }

}

package com.vmware.vslm;

import com.vmware.vim25.DynamicData;
import com.vmware.vim25.ManagedObjectReference;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <pre>
 * &amp;lt;complexType name="VslmServiceInstanceContent"&amp;gt;
 * &amp;lt;complexContent&amp;gt;
 * &amp;lt;extension base="{urn:vim25}DynamicData"&amp;gt;
 * &amp;lt;sequence&amp;gt;
 * &amp;lt;element name="aboutInfo" type="{urn:vslm}VslmAboutInfo"/&amp;gt;
 * &amp;lt;element name="sessionManager" type="{urn:vim25}ManagedObjectReference"/&amp;gt;
 * &amp;lt;element name="vStorageObjectManager" type="{urn:vim25}ManagedObjectReference"/&amp;gt;
 * &amp;lt;element name="storageLifecycleManager" type="{urn:vim25}ManagedObjectReference"/&amp;gt;
 * &amp;lt;/sequence&amp;gt;
 * &amp;lt;/extension&amp;gt;
 * &amp;lt;/complexContent&amp;gt;
 * &amp;lt;/complexType&amp;gt;
 * &lt;p><pre>&lt;complexType name="VslmServiceInstanceContent"&gt;
 * &lt;complexContent&gt;
 * &lt;extension base="{urn:vim25}DynamicData"&gt;
 * &lt;sequence&gt;
 * &lt;element name="aboutInfo" type="{urn:vslm}VslmAboutInfo"/&gt;
 * &lt;element name="sessionManager" type="{urn:vim25}ManagedObjectReference"/&gt;
 * &lt;element name="vStorageObjectManager" type="{urn:vim25}ManagedObjectReference"/&gt;
 * &lt;element name="storageLifecycleManager" type="{urn:vim25}ManagedObjectReference"/&gt;
 * &lt;/sequence&gt;
 * &lt;/extension&gt;
 * &lt;/complexContent&gt;
 * &lt;/complexType&gt;</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VslmServiceInstanceContent", propOrder = {
    "aboutInfo",
    "sessionManager",
    "vStorageObjectManager",
    "storageLifecycleManager"
})
public class VslmServiceInstanceContent
    extends DynamicData
{

    // Marked required for the schema, but nothing checks it on set, so a null is only caught when
    // the XML is validated.
    @XmlElement(required = true)
    protected VslmAboutInfo aboutInfo;
    // Each reference below points to a separate server-side manager. Field order must follow
    // propOrder, because the schema declares a sequence.
    @XmlElement(required = true)
    protected ManagedObjectReference sessionManager;
    // The getter and setter for this field are named VStorageObjectManager, with a capital V,
    // while the XML element name stays lower-case.
    @XmlElement(required = true)
    protected ManagedObjectReference vStorageObjectManager;
    @XmlElement(required = true)
    protected ManagedObjectReference storageLifecycleManager;

    /**
     * Gets the value of the aboutInfo property.
     * 
     * @return
     *     possible object is
     *     {@link VslmAboutInfo }
     *     
     */
    public VslmAboutInfo getAboutInfo() {
        // Returns null until the value is set or unmarshalled.
        return aboutInfo;
    }

    /**
     * Sets the value of the aboutInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link VslmAboutInfo }
     *     
     */
    public void setAboutInfo(VslmAboutInfo value) {
        // Accepts null. Marshalling then leaves out a required element.
        this.aboutInfo = value;
    }

    /**
     * Gets the value of the sessionManager property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getSessionManager() {
        return sessionManager;
    }

    /**
     * Sets the value of the sessionManager property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setSessionManager(ManagedObjectReference value) {
        this.sessionManager = value;
    }

    /**
     * Gets the value of the vStorageObjectManager property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getVStorageObjectManager() {
        return vStorageObjectManager;
    }

    /**
     * Sets the value of the vStorageObjectManager property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setVStorageObjectManager(ManagedObjectReference value) {
        this.vStorageObjectManager = value;
    }

    /**
     * Gets the value of the storageLifecycleManager property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getStorageLifecycleManager() {
        return storageLifecycleManager;
    }

    /**
     * Sets the value of the storageLifecycleManager property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setStorageLifecycleManager(ManagedObjectReference value) {
        this.storageLifecycleManager = value;
    }

}

package com.vmware.vim.sms;

import com.vmware.vim25.MethodFault;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Provider out of the specified provisioning resource
 * 
 * 
 * <p>
 * Java class for ProviderOutOfProvisioningResource complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProviderOutOfProvisioningResource">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:vim25}MethodFault">
 *       &lt;sequence>
 *         &lt;element name="provisioningResourceId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="availableBefore" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="availableAfter" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="total" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="isTransient" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProviderOutOfProvisioningResource", propOrder = { "provisioningResourceId", "availableBefore",
		"availableAfter", "total", "isTransient" })
public class ProviderOutOfProvisioningResource extends MethodFault {

	/**
	 * 
	 * Requested provisioning resource id (LUN Id, datastore Id.)
	 * 
	 */
	@XmlElement(required = true)
	protected String provisioningResourceId;

	/**
	 * Available resource in requested local type (KB, MB, etc.) before
	 * requested operation. Undefined for transient out of resource faults.
	 * 
	 */
	protected Long availableBefore;

	/**
	 * Available resource in requested local type (KB, MB, etc.) after requested
	 * operation. 0 for transient out of resource faults.
	 * 
	 */
	protected Long availableAfter;

	/**
	 * Total resource in requested local type (KB, MB, etc.). Undefined for
	 * transient out of resource faults.
	 * 
	 */
	protected Long total;

	/**
	 * Indication about temporarily availability of the operation
	 * 
	 * true in case if resource is temporarily unavailable (some hardware
	 * limitations are crossed); false means that no operation is possible with
	 * current hardware due to each operation violates hardware resource
	 * requirements (up to resource limit)
	 * 
	 * 
	 */
	protected Boolean isTransient;

	/**
	 * Gets the value of the provisioningResourceId property.
	 * 
	 * @return possible object is {@link String }
	 */
	public String getProvisioningResourceId() {
		return provisioningResourceId;
	}

	/**
	 * Sets the value of the provisioningResourceId property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setProvisioningResourceId(String value) {
		// Required element. The field doc gives LUN or datastore ids as examples of the free-form
		// string.
		this.provisioningResourceId = value;
	}

	/**
	 * Gets the value of the availableBefore property.
	 * 
	 * @return possible object is {@link Long }
	 */
	public Long getAvailableBefore() {
		// Null means the element was absent, as the field doc says for transient faults. Unboxing
		// into a long without a check throws NullPointerException.
		return availableBefore;
	}

	/**
	 * Sets the value of the availableBefore property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setAvailableBefore(Long value) {
		this.availableBefore = value;
	}

	/**
	 * Gets the value of the availableAfter property.
	 * 
	 * @return possible object is {@link Long }
	 */
	public Long getAvailableAfter() {
		// For transient faults the field doc gives 0 here rather than null. So 0 alone does not
		// mean the resource is permanently exhausted; check isIsTransient().
		return availableAfter;
	}

	/**
	 * Sets the value of the availableAfter property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setAvailableAfter(Long value) {
		this.availableAfter = value;
	}

	/**
	 * Gets the value of the total property.
	 * 
	 * @return possible object is {@link Long }
	 */
	public Long getTotal() {
		// Same unit as availableBefore and availableAfter, so they compare directly. For example,
		// a total of 500 with availableBefore of 40 means 460 was in use.
		return total;
	}

	/**
	 * Sets the value of the total property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setTotal(Long value) {
		this.total = value;
	}

	/**
	 * Gets the value of the isTransient property.
	 * 
	 * @return possible object is {@link Boolean }
	 */
	public Boolean isIsTransient() {
		// Boolean, not boolean. Null means the provider did not say, which is neither true nor
		// false. Unboxing it in a condition throws on null.
		return isTransient;
	}

	/**
	 * Sets the value of the isTransient property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setIsTransient(Boolean value) {
		// Passing null removes the element from the marshalled fault, since minOccurs="0".
		this.isTransient = value;
	}

}

package com.vmware.vim.sms;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The anonymous type exists only as the QueryAboutInfoResponse root element. Its single required
 * child carries the SmsAboutInfo result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "returnval" })
@XmlRootElement(name = "QueryAboutInfoResponse")
public class QueryAboutInfoResponse {

	@XmlElement(required = true)
	protected SmsAboutInfo returnval;

	/**
	 * Gets the value of the returnval property.
	 * 
	 * @return possible object is {@link SmsAboutInfo }
	 */
	public SmsAboutInfo getReturnval() {
		return returnval;
	}

	/**
	 * Sets the value of the returnval property.
	 * 
	 * @param value
	 *            allowed object is {@link SmsAboutInfo }
	 * 
	 */
	public void setReturnval(SmsAboutInfo value) {
		this.returnval = value;
	}

}

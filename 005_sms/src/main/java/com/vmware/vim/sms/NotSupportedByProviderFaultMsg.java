package com.vmware.vim.sms;

import jakarta.xml.ws.WebFault;

/**
 * Operation not supported by the storage provider
 * 
 */
@WebFault(name = "NotSupportedByProviderFault", targetNamespace = "urn:sms")
public class NotSupportedByProviderFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private NotSupportedByProvider faultInfo;

	/**
	 * JAX-WS reads faultInfo through getFaultInfo() to fill the SOAP fault detail. It is stored as
	 * given, with no null check.
	 */
	public NotSupportedByProviderFaultMsg(String message, NotSupportedByProvider faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public NotSupportedByProviderFaultMsg(String message, NotSupportedByProvider faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim.sms.NotSupportedByProvider
	 */
	public NotSupportedByProvider getFaultInfo() {
		return faultInfo;
	}

}

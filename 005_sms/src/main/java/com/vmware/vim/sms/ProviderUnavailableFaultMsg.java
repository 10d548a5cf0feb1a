package com.vmware.vim.sms;

import jakarta.xml.ws.WebFault;

/**
 * Provider unavailable
 * 
 */
@WebFault(name = "ProviderUnavailableFault", targetNamespace = "urn:sms")
public class ProviderUnavailableFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private ProviderUnavailable faultInfo;

	/**
	 * The message and fault bean are stored as given. getFaultInfo() is how the SOAP fault detail
	 * is read or written.
	 */
	public ProviderUnavailableFaultMsg(String message, ProviderUnavailable faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public ProviderUnavailableFaultMsg(String message, ProviderUnavailable faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim.sms.ProviderUnavailable
	 */
	public ProviderUnavailable getFaultInfo() {
		return faultInfo;
	}

}

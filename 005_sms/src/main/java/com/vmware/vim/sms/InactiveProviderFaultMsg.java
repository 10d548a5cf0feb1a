package com.vmware.vim.sms;

import jakarta.xml.ws.WebFault;

/**
 * Provider is inactive
 * 
 */
@WebFault(name = "InactiveProviderFault", targetNamespace = "urn:sms")
public class InactiveProviderFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private InactiveProvider faultInfo;

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 */
	public InactiveProviderFaultMsg(String message, InactiveProvider faultInfo) {
		super(message);
		// faultInfo is stored as given, null included, as the soapenv:Fault detail.
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @param message
	 * @param faultInfo
	 * @param cause
	 */
	public InactiveProviderFaultMsg(String message, InactiveProvider faultInfo, Throwable cause) {
		// Exception keeps the cause for getCause().
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim.sms.InactiveProvider
	 */
	public InactiveProvider getFaultInfo() {
		// Returns the stored instance itself, which may be null.
		return faultInfo;
	}

}

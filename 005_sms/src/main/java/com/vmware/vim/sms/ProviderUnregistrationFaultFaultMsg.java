/*
 * A checked exception that carries a ProviderUnregistrationFault as its SOAP fault detail. The
 * constructor sets the detail once, and getFaultInfo returns it. The message and optional cause
 * are passed to Exception.
 */
package com.vmware.vim.sms;

import jakarta.xml.ws.WebFault;

/**
 * Provider unregistration failed
 * 
 */
@WebFault(name = "ProviderUnregistrationFaultFault", targetNamespace = "urn:sms")
public class ProviderUnregistrationFaultFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private ProviderUnregistrationFault faultInfo;

	public ProviderUnregistrationFaultFaultMsg(String message, ProviderUnregistrationFault faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * The cause is passed to Exception, so getCause and printed stack traces show the underlying
	 * failure.
	 */
	public ProviderUnregistrationFaultFaultMsg(String message, ProviderUnregistrationFault faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean:
	 *         com.vmware.vim.sms.ProviderUnregistrationFault
	 */
	public ProviderUnregistrationFault getFaultInfo() {
		return faultInfo;
	}

}

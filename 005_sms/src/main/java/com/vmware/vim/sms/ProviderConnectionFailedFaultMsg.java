package com.vmware.vim.sms;

import jakarta.xml.ws.WebFault;

/**
 * Provider connect failed
 * 
 */
@WebFault(name = "ProviderConnectionFailedFault", targetNamespace = "urn:sms")
public class ProviderConnectionFailedFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private ProviderConnectionFailed faultInfo;

	/**
	 * The message and the ProviderConnectionFailed bean are kept separately. JAX-WS takes the
	 * fault detail only from getFaultInfo().
	 */
	public ProviderConnectionFailedFaultMsg(String message, ProviderConnectionFailed faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public ProviderConnectionFailedFaultMsg(String message, ProviderConnectionFailed faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim.sms.ProviderConnectionFailed
	 */
	public ProviderConnectionFailed getFaultInfo() {
		return faultInfo;
	}

}

package com.vmware.vim.sms;

import jakarta.xml.ws.WebFault;

/**
 * Provider registration failed
 * 
 */
@WebFault(name = "ProviderRegistrationFaultFault", targetNamespace = "urn:sms")
public class ProviderRegistrationFaultFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private ProviderRegistrationFault faultInfo;

	public ProviderRegistrationFaultFaultMsg(String message, ProviderRegistrationFault faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public ProviderRegistrationFaultFaultMsg(String message, ProviderRegistrationFault faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim.sms.ProviderRegistrationFault
	 */
	public ProviderRegistrationFault getFaultInfo() {
		return faultInfo;
	}

}

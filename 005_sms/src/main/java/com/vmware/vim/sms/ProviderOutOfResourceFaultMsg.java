package com.vmware.vim.sms;

import jakarta.xml.ws.WebFault;

/**
 * Provider is out of resource
 * 
 */
@WebFault(name = "ProviderOutOfResourceFault", targetNamespace = "urn:sms")
public class ProviderOutOfResourceFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private ProviderOutOfResource faultInfo;

	/**
	 * The ProviderOutOfResource bean is kept as given. getFaultInfo() returns it to build or read
	 * the SOAP fault detail.
	 */
	public ProviderOutOfResourceFaultMsg(String message, ProviderOutOfResource faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public ProviderOutOfResourceFaultMsg(String message, ProviderOutOfResource faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim.sms.ProviderOutOfResource
	 */
	public ProviderOutOfResource getFaultInfo() {
		return faultInfo;
	}

}

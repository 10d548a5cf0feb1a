package com.vmware.vim.sms;

import jakarta.xml.ws.WebFault;

/**
 * Provider is busy
 * 
 */
@WebFault(name = "ProviderBusyFault", targetNamespace = "urn:sms")
public class ProviderBusyFaultMsg extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private ProviderBusy faultInfo;

	/**
	 * faultInfo becomes the SOAP fault detail through getFaultInfo(). It is not checked for null.
	 */
	public ProviderBusyFaultMsg(String message, ProviderBusy faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public ProviderBusyFaultMsg(String message, ProviderBusy faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: com.vmware.vim.sms.ProviderBusy
	 */
	public ProviderBusy getFaultInfo() {
		return faultInfo;
	}

}
